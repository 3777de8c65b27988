/*
 * Drives the chat screens as Boris against StandIn's server. Anna's side is played by asUser,
 * which swaps the app's network token to hers around direct repository or service calls. Tests
 * reach screens through Screens.launch and Screens.next, and wait on the texts gathered from
 * laid-out view trees. They check outcomes in the store's chains, messages and files. Robolectric
 * runs neither started services nor activity results by itself, so runStartedServices and
 * receiveResult carry sends and settings results through. Two tests need the app's hub connection
 * to reach the server and check for it first.
 */
package ru.brivavia.chat.chats

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.microsoft.signalr.HubConnectionBuilder
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.chat.chats.single.settings.ChatSettingsActivity
import ru.brivavia.chat.share.ShareActivity
import ru.brivavia.data.message.MessageRepository
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.network.requests.chat.CreateGroupChatBody
import ru.brivavia.internal.di.Injection
import ru.brivavia.group.Ui
import ru.brivavia.main.MainActivity
import ru.brivavia.main.MainTabs
import ru.brivavia.publications.FeedScreens
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.StoredFile
import ru.kingdom.standin.User
import ru.kingdom.standin.fileUrl
import ru.kingdom.standin.photoUrl
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The in-app chat: the messenger tab's list, a conversation, sending, attachments, sharing into a chat, the chat's
 * settings, and what arrives live over the hub.
 */
@RunWith(BackendTestRunner::class)
class ChatsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store get() = StandIn.server.store
    /**
     * JUnit makes a new instance for each test, so every test gets its own fresh Anna and Boris.
     */
    private val anna = StandIn.newUser("Анна", "Петрова")
    private val boris = StandIn.newUser("Борис", "Иванов")

    @Test
    fun theMessengerTabListsTheChatsAndOpensOne() {
        // Anna creates the chat with a first message; Boris, signed in afterwards, must then see
        // it in the list.
        asUser(anna) { MessageRepository().createChat(boris.id, "Привет, Борис", emptyList()).blockingGet() }
        val main = signedIn(boris)
        // Setting selectedItemId switches to the messenger tab, as a tap on its item would.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_messenger
        val chats = main.findViewById<RecyclerView>(R.id.rvChats)
        waitForText(main, "Привет, Борис")
        assertTrue(shownTexts(main).containsAll(listOf("Анна Петрова", "Привет, Борис")))

        rowWith(chats, "Анна Петрова").performClick()
        // The cast fails here if any other screen opens.
        val conversation = Screens.next() as SingleChatActivity
        waitForText(conversation, "Привет, Борис")
        assertEquals("Анна Петрова", conversation.supportActionBar?.title)
    }

    @Test
    fun aMessageSentInTheChatIsStoredAndShown() {
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Привет", emptyList()).blockingGet() }
        signedIn(boris)
        val conversation = openChat(chat.id, "Привет")

        conversation.findViewById<EditText>(R.id.etMessage).setText("Здравствуй, Анна")
        conversation.findViewById<View>(R.id.tvSend).performClick()
        // The send is carried out by a service the app starts, which Robolectric leaves unrun
        // until this call.
        runStartedServices()
        Screens.waitFor { store.messages.values.any { it.chainId == chat.id && it.text == "Здравствуй, Анна" } }
        assertEquals(boris.id, store.messages.values.single { it.text == "Здравствуй, Анна" }.authorId)
        waitForText(conversation, "Здравствуй, Анна")
        // The input is cleared once the message has been sent.
        assertEquals("", conversation.findViewById<EditText>(R.id.etMessage).text.toString())
    }

    @Test
    fun aMessageAnotherUserSendsReachesTheOpenChatThroughTheAppsHubConnection() {
        // Fails at once if StandIn.server does not serve the hub endpoint the app connects to,
        // rather than timing out on the text later.
        check(StandIn.server.servesAppHub) { "the stand-in does not hold port 443, where the app's hub connection goes (another run holds it?)" }
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Привет", emptyList()).blockingGet() }
        signedIn(boris)
        // Waits, with a longer limit, until the hub lists Boris as online, so the message below
        // can arrive live.
        Screens.waitFor(20) { boris.id in StandIn.server.hub.onlineUsers }
        val conversation = openChat(chat.id, "Привет")

        // Anna, on her own device: the looper is not run meanwhile, so Boris's app sends nothing under her token
        asUser(anna) { MessageRepository().sendMessage(chat.id, "Ты где?", emptyList(), UUID.randomUUID().toString()).blockingGet() }
        // Nothing reloads the conversation, so the text appearing means it arrived over the hub.
        waitForText(conversation, "Ты где?")
    }

    @Test
    fun writingToAUserWithNoChatCreatesTheChatWithTheFirstMessage() {
        signedIn(boris)
        // Anna's profile as the app's users data source returns it, which is the form
        // openSingleChat takes.
        val annaProfile = Injection.provideUsersDataSource().getUser(anna.id).blockingGet()
        val conversation = Screens.launch(SingleChatActivity.openSingleChat(app, annaProfile)) as SingleChatActivity
        Screens.waitFor { conversation.supportActionBar?.title == "Анна Петрова" }

        conversation.findViewById<EditText>(R.id.etMessage).setText("Давай знакомиться")
        conversation.findViewById<View>(R.id.tvSend).performClick()
        // No private chain exists until the first message; the wait ends once a chain between the
        // two holds a message.
        Screens.waitFor { store.privateChain(boris.id, anna.id)?.let { store.messagesOf(it).isNotEmpty() } == true }
        val chain = store.privateChain(boris.id, anna.id)!!
        // Exactly one message is stored, the typed one; creating the chain added no other.
        assertEquals(listOf("Давай знакомиться"), store.messagesOf(chain).map { it.text })
        waitForText(conversation, "Давай знакомиться")
    }

    @Test
    fun anAdminRenamesAGroupChatFromItsSettings() {
        val group = groupChat(boris, "Проект")
        signedIn(boris)
        val settings = settingsOf(openChat(group.id))
        Screens.waitFor { "Проект" in shownTexts(settings) }
        // clickMenuItem runs the options menu handler as a tap would.
        shadowOf(settings).clickMenuItem(R.id.action_edit)
        val rename = Screens.next()!!
        rename.findViewById<EditText>(R.id.etChatName).setText("Проект «Альфа»")
        shadowOf(rename).clickMenuItem(R.id.action_save)
        // The rename is checked in the store, where the save request lands.
        Screens.waitFor { store.chains[group.id]!!.title == "Проект «Альфа»" }
    }

    @Test
    fun anImageAndAFileAnotherUserSentShowInTheBubbleAndTheFileDownloads() {
        // The files are stored on the server first, owned by Anna, and their ids are attached to
        // the first message.
        val photo = store.addFile("photo.png", "image/png", byteArrayOf(1, 2, 3), anna)
        val plan = store.addFile("plan.pdf", "application/pdf", "План".toByteArray(), anna)
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Вложения", listOf(photo.id, plan.id)).blockingGet() }
        signedIn(boris)
        val conversation = openChat(chat.id, "plan.pdf")
        val bubble = rowWith(conversation.findViewById(R.id.rvMessages), "plan.pdf")
        // The bubble's image strip holds one item, while the PDF is shown by its name.
        assertEquals(1, bubble.findViewById<RecyclerView>(R.id.rvMessageImages).adapter!!.itemCount)

        // The download needs write-storage permission, which is granted on the app's shadow before
        // the tap.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Ui.tap(conversation, "plan.pdf")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        Screens.waitFor { downloads.requestCount == 1 }
        val link = shadowOf(downloads.getRequest(0)).uri.toString()
        // The link handed to DownloadManager must serve the PDF's exact bytes when fetched with
        // the app's current OkHttp client.
        assertArrayEquals(plan.bytes, RestApi.returnCurrentClient().newCall(okhttp3.Request.Builder().url(link).build()).execute().body!!.bytes())
    }

    @Test
    fun editingTurnedOnInTheSettingsShowsEditAtOnce() {
        val group = groupChat(boris, "Проект")
        signedIn(boris)
        val conversation = openChat(group.id)
        val settings = settingsOf(conversation)
        // Turning editing on sends the change, and the settings screen reports it in its result on
        // back.
        settings.findViewById<Switch>(R.id.switchEnableEditing).performClick()
        // back, once the switch has taken
        Screens.waitFor { settings.onBackPressed(); ChatSettingsActivity.unpackUpdatedChat(shadowOf(settings).resultIntent)!!.settings!!.isMessagesEditable }
        // The store now records the chain as editable.
        assertTrue(store.chains[group.id]!!.editable)
        // The settings result reaches the conversation only through this call.
        shadowOf(conversation).receiveResult(settings.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)

        // A long press on the bubble of "Начнём", Boris's own message, starts an action mode whose
        // menu must offer edit.
        rowWith(conversation.findViewById(R.id.rvMessages), "Начнём").findViewById<View>(R.id.llBubble).performLongClick()
        assertTrue(actionMenus(conversation.window.decorView).any { it.menu.findItem(R.id.action_edit)?.isVisible == true })
    }

    @Test
    fun leavingOrDeletingAGroupChatClosesItAndTheListDropsTheDeletedOne() {
        val left = groupChat(boris, "Уходим")
        val deleted = groupChat(boris, "Удаляем")
        val main = signedIn(boris)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_messenger
        waitForText(main, "Удаляем")

        // Leaving removes Boris from the chain's users but keeps the chain, while deleting removes
        // the chain from the store.
        assertTrue(closedBy(left.id, R.id.action_exit).isFinishing)
        assertFalse(boris.id in store.chains[left.id]!!.users)
        assertTrue(closedBy(deleted.id, R.id.action_delete).isFinishing)
        assertNull(store.chains[deleted.id])
        // The messenger list drops the deleted chat while it stays open.
        Screens.waitFor { "Удаляем" !in shownTexts(main) }
    }

    @Test
    fun anImageSharedFromAnotherAppArrivesInTheChosenChat() {
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Пришли фото", emptyList()).blockingGet() }
        signedIn(boris)
        val sent = sharedInto(chat.id, "image/png", Uri.parse("content://gallery/images/photo.png"))
        // The stored file takes its name from the last segment of the shared URI.
        assertEquals("photo.png", sent.name)
        assertArrayEquals(byteArrayOf(1, 2, 3), sent.bytes)
    }

    @Test
    fun aVideoSharedFromAnotherAppArrivesInTheChosenChat() {
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Пришли видео", emptyList()).blockingGet() }
        signedIn(boris)
        // A video goes the same way as an image.
        assertArrayEquals(byteArrayOf(1, 2, 3), sharedInto(chat.id, "video/mp4", Uri.parse("content://gallery/videos/clip.mp4")).bytes)
    }

    @Test
    fun aSecondPhotoPickedInTheChatIsTheOneItsMessageCarries() {
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Пришли фото", emptyList()).blockingGet() }
        signedIn(boris)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val conversation = openChat(chat.id, "Пришли фото")
        // Collects the bytes of every file attached to the chain's messages, in the order the
        // store lists them.
        val sent = { store.messagesOf(store.chains[chat.id]!!).flatMap { it.fileIds }.map { store.files[it]!!.bytes.toList() } }
        // Each round picks a one-byte image. Its byte is also the number of attached files
        // expected after the round: 1, then 2.
        for (picked in listOf(byteArrayOf(1), byteArrayOf(2))) {
            conversation.findViewById<View>(R.id.tvAttach).performClick()
            // the picker's subscription, made on the io pool, takes only after the tap's own work, as when the pool is slow
            RxJavaPlugins.setIoSchedulerHandler { AndroidSchedulers.mainThread() }
            conversation.findViewById<View>(R.id.tvAttachImage).performClick()
            // The handler is reset right after the tap, so only the picker's subscription runs on
            // the main looper.
            RxJavaPlugins.setIoSchedulerHandler(null)
            val picker = Screens.next()!!
            val image = Uri.parse("content://gallery/images/${picked[0]}.png")
            shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(picked))
            // The picker's own request is answered with the image URI, as a gallery app would
            // answer it.
            shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
            Screens.waitFor { conversation.findViewById<View>(R.id.rvAttachedFiles).isShown }
            conversation.findViewById<View>(R.id.tvSend).performClick()
            // Services are run on every check, since sending starts them after the tap.
            Screens.waitFor { runStartedServices(); sent().size == picked[0].toInt() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the buttons' tap guards let go
        }
        // Two messages, each with its own photo: the second neither repeats nor replaces the
        // first.
        assertEquals(listOf(listOf<Byte>(1), listOf<Byte>(2)), sent())
    }

    @Test
    fun anOpenParticipantsListShowsAnotherUserComingOnlineAndLeaving() {
        check(StandIn.server.servesAppHub) { "the stand-in does not hold port 443, where the app's hub connection goes (another run holds it?)" }
        anna.photo = FeedScreens.png
        // A photo-layer entry keyed to Anna, pointing at a stored frame image that her row must
        // load.
        store.photolayers += "frame${anna.id}" to StandIn.server.fileUrl(store.addFile("frame.png", "image/png", FeedScreens.png, anna))
        anna.photolayerId = "frame${anna.id}"
        val group = groupChat(boris, "Проект")
        signedIn(boris)
        Screens.waitFor(20) { boris.id in StandIn.server.hub.onlineUsers }
        settingsOf(openChat(group.id)).findViewById<View>(R.id.relativeLayoutParticipants).performClick()
        val list = Screens.next()!!.findViewById<RecyclerView>(R.id.rvUsers)
        Screens.waitFor { FeedScreens.loaded(MainTabs.row(list, "Анна Петрова")!!, R.id.ivPhotolayer) } // her frame
        val photo = MainTabs.row(list, "Анна Петрова")!!.findViewById<SimpleDraweeView>(R.id.sdvPhoto).controller.toString()
        assertTrue(photo, photo.contains("uri=" + StandIn.server.photoUrl(anna))) // her photo, asked of Fresco
        // Her row is looked up afresh on each check rather than held.
        fun annaOnline() = "в сети" in MainTabs.texts(MainTabs.row(list, "Анна Петрова")!!)
        assertFalse(annaOnline())

        // Anna, on her own device
        val hub = HubConnectionBuilder.create(StandIn.server.apiUrl + "hub/chat").withHeader("Authorization", "OAuth ${store.issueToken(anna).value}").build()
        // A separate hub connection under Anna's token makes her online for the server, and the
        // open list should follow without a reload.
        hub.start().blockingAwait(10, TimeUnit.SECONDS)
        Screens.waitFor { annaOnline() }
        // Stopping the connection must take her back offline in the list.
        hub.stop().blockingAwait(10, TimeUnit.SECONDS)
        Screens.waitFor { !annaOnline() }
    }

    // ---- helpers ----

    /** A group chat of [admin] and Anna, titled [title], that [admin] begins with "Начнём". */
    private fun groupChat(admin: User, title: String) = asUser(admin) {
        // The request's first message is "Начнём", which openChat waits for by default.
        RestApi.prepareRequest(RestApi.createService(MessagesService::class.java)
            .createGroupChat(CreateGroupChatBody("Начнём", listOf(anna.id), null, UUID.randomUUID().toString(), title))).blockingGet().chat!!
    }

    /** The chat screen of [chatId], once it shows [text]. */
    private fun openChat(chatId: Long, text: String = "Начнём") =
        (Screens.launch(SingleChatActivity.openChatWithId(app, chatId, false)) as SingleChatActivity).also { waitForText(it, text) }

    /** The file that arrives in the chat of [chatId] once [stream] (bytes 1, 2, 3) of [type] is shared into it from another app. */
    private fun sharedInto(chatId: Long, type: String, stream: Uri): StoredFile {
        shadowOf(app.contentResolver).registerInputStream(stream, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // An ACTION_SEND intent with EXTRA_STREAM, aimed at ShareActivity by class name, as
        // another app's share would reach it.
        val share = Screens.launch(Intent(Intent.ACTION_SEND).setClassName(app, ShareActivity::class.java.name)
            .setType(type).putExtra(Intent.EXTRA_STREAM, stream))
        val select = Screens.next()!!
        waitForText(select, "Анна Петрова")
        rowWith(select.findViewById(R.id.rvChats), "Анна Петрова").performClick()
        // Done hands the choice back as a result, which share receives in the next call because
        // Robolectric delivers none by itself.
        shadowOf(select).clickMenuItem(R.id.action_done)
        shadowOf(share).receiveResult(select.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The cast asserts that the chosen chat opens.
        Screens.next() as SingleChatActivity

        val sent = { store.messagesOf(store.chains[chatId]!!).flatMap { it.fileIds }.mapNotNull { store.files[it] } }
        // The upload runs in started services, which are run on each check until a file appears.
        Screens.waitFor { runStartedServices(); sent().isNotEmpty() }
        // single fails if more than one file arrived.
        return sent().single()
    }

    /** The chat's settings, from its menu. */
    private fun settingsOf(conversation: Activity): Activity {
        shadowOf(conversation).clickMenuItem(R.id.action_settings)
        return Screens.next()!!
    }

    /** The chat of [chatId] after its settings' menu item [itemId] is tapped and confirmed, and the settings hand back. */
    private fun closedBy(chatId: Long, itemId: Int): SingleChatActivity {
        val conversation = openChat(chatId)
        val settings = settingsOf(conversation)
        // The menu item is tapped, then the dialog it opens is confirmed.
        shadowOf(settings).clickMenuItem(itemId)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.waitFor { settings.isFinishing }
        // Hands the settings' result to the chat screen, whose handling of it is what finishes
        // that screen.
        shadowOf(conversation).receiveResult(settings.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        return conversation
    }

    /** The menus shown under [view], an action mode's among them. */
    private fun actionMenus(view: View): List<ActionMenuView> = when (view) {
        is ActionMenuView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { actionMenus(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The app started as [user]'s, at MainActivity. */
    private fun signedIn(user: User): Activity {
        Screens.startApp(user)
        // MainActivity must be the next screen, or the cast fails.
        return Screens.next() as MainActivity
    }

    /** What [user] does on a device of their own: the app's calls, made with their token. */
    private fun <T> asUser(user: User, call: () -> T): T {
        // baseUrl and apiUrl are pointed at StandIn.server and left that way; only the token is
        // put back, even when call throws.
        val settings = Injection.provideNetworkSettings(app)
        val saved = settings.authToken
        settings.baseUrl = StandIn.server.baseUrl
        settings.apiUrl = StandIn.server.apiUrl
        // A token the store issues for user, so the server treats the calls as that user's.
        settings.authToken = store.issueToken(user).value
        try {
            return call()
        } finally {
            settings.authToken = saved
        }
    }

    /** Services the app started, run as the system runs them: one instance of each while it has not stopped itself. */
    private fun runStartedServices() {
        val shadowApp = shadowOf(app)
        val running = HashMap<String, Service>()
        // startId grows across all starts in this run, and the loop ends when no started service
        // is left.
        var startId = 1
        while (true) {
            val intent = shadowApp.nextStartedService ?: return
            val name = intent.component!!.className
            // A stopped instance is replaced by a new one, built and created with this intent.
            val service = running[name]?.takeUnless { shadowOf(it).isStoppedBySelf } ?: run {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get().also { running[name] = it }
            }
            // Any starts queued while this service runs are picked up on the next turn of the
            // loop.
            service.onStartCommand(intent, 0, startId++)
        }
    }

    private fun shownTexts(activity: Activity): List<String> {
        val root = activity.window.decorView
        // Measures and lays out the whole window at 1080 by 1920 before reading texts, so that
        // lists have laid out the rows whose texts are checked.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        return Screens.texts(activity)
    }

    private fun waitForText(activity: Activity, text: String) = Screens.waitFor { text in shownTexts(activity) }

    /** The list row that shows [text]. */
    private fun rowWith(list: RecyclerView, text: String): View {
        // Only the rows the list has laid out as children are searched.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // A match may be any TextView anywhere under the row, found by textsOf's depth-first
            // walk in child order.
            if (textsOf(row).contains(text)) return row
        }
        throw AssertionError("no row shows $text")
    }

    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
}
