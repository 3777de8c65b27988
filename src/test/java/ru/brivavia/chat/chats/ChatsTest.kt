package ru.brivavia.chat.chats

import android.app.Activity
import android.app.Service
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.data.message.MessageRepository
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.network.requests.chat.CreateGroupChatBody
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.User
import java.util.UUID

/** The in-app chat: the messenger tab's list, a conversation, sending, and messages arriving live over the hub. */
@RunWith(BackendTestRunner::class)
class ChatsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store get() = StandIn.server.store
    private val anna = StandIn.newUser("Анна", "Петрова")
    private val boris = StandIn.newUser("Борис", "Иванов")

    @Test
    fun theMessengerTabListsTheChatsAndOpensOne() {
        asUser(anna) { MessageRepository().createChat(boris.id, "Привет, Борис", emptyList()).blockingGet() }
        val main = signedIn(boris)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_messenger
        val chats = main.findViewById<RecyclerView>(R.id.rvChats)
        waitForText(main, "Привет, Борис")
        assertTrue(shownTexts(main).containsAll(listOf("Анна Петрова", "Привет, Борис")))

        rowWith(chats, "Анна Петрова").performClick()
        val conversation = Screens.next() as SingleChatActivity
        waitForText(conversation, "Привет, Борис")
        assertEquals("Анна Петрова", conversation.supportActionBar?.title)
    }

    @Test
    fun aMessageSentInTheChatIsStoredAndShown() {
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Привет", emptyList()).blockingGet() }
        signedIn(boris)
        val conversation = Screens.launch(SingleChatActivity.openChatWithId(app, chat.id, false)) as SingleChatActivity
        waitForText(conversation, "Привет")

        conversation.findViewById<EditText>(R.id.etMessage).setText("Здравствуй, Анна")
        conversation.findViewById<View>(R.id.tvSend).performClick()
        runStartedServices()
        Screens.waitFor { store.messages.values.any { it.chainId == chat.id && it.text == "Здравствуй, Анна" } }
        assertEquals(boris.id, store.messages.values.single { it.text == "Здравствуй, Анна" }.authorId)
        waitForText(conversation, "Здравствуй, Анна")
        assertEquals("", conversation.findViewById<EditText>(R.id.etMessage).text.toString())
    }

    @Test
    fun aMessageAnotherUserSendsReachesTheOpenChatThroughTheAppsHubConnection() {
        check(StandIn.server.servesAppHub) { "the stand-in does not hold port 443, where the app's hub connection goes (another run holds it?)" }
        val chat = asUser(anna) { MessageRepository().createChat(boris.id, "Привет", emptyList()).blockingGet() }
        signedIn(boris)
        Screens.waitFor(20) { boris.id in StandIn.server.hub.onlineUsers }
        val conversation = Screens.launch(SingleChatActivity.openChatWithId(app, chat.id, false)) as SingleChatActivity
        waitForText(conversation, "Привет")

        // Anna, on her own device: the looper is not run meanwhile, so Boris's app sends nothing under her token
        asUser(anna) { MessageRepository().sendMessage(chat.id, "Ты где?", emptyList(), UUID.randomUUID().toString()).blockingGet() }
        waitForText(conversation, "Ты где?")
    }

    @Test
    fun writingToAUserWithNoChatCreatesTheChatWithTheFirstMessage() {
        signedIn(boris)
        val annaProfile = Injection.provideUsersDataSource().getUser(anna.id).blockingGet()
        val conversation = Screens.launch(SingleChatActivity.openSingleChat(app, annaProfile)) as SingleChatActivity
        Screens.waitFor { conversation.supportActionBar?.title == "Анна Петрова" }

        conversation.findViewById<EditText>(R.id.etMessage).setText("Давай знакомиться")
        conversation.findViewById<View>(R.id.tvSend).performClick()
        Screens.waitFor { store.privateChain(boris.id, anna.id)?.let { store.messagesOf(it).isNotEmpty() } == true }
        val chain = store.privateChain(boris.id, anna.id)!!
        assertEquals(listOf("Давай знакомиться"), store.messagesOf(chain).map { it.text })
        waitForText(conversation, "Давай знакомиться")
    }

    @Test
    fun anAdminRenamesAGroupChatFromItsSettings() {
        val group = asUser(boris) {
            RestApi.prepareRequest(RestApi.createService(MessagesService::class.java)
                .createGroupChat(CreateGroupChatBody("Начнём", listOf(anna.id), null, UUID.randomUUID().toString(), "Проект"))).blockingGet().chat!!
        }
        signedIn(boris)
        val conversation = Screens.launch(SingleChatActivity.openChatWithId(app, group.id, false)) as SingleChatActivity
        waitForText(conversation, "Начнём")
        shadowOf(conversation).clickMenuItem(R.id.action_settings)
        val settings = Screens.next()!!
        Screens.waitFor { "Проект" in shownTexts(settings) }
        shadowOf(settings).clickMenuItem(R.id.action_edit)
        val rename = Screens.next()!!
        rename.findViewById<EditText>(R.id.etChatName).setText("Проект «Альфа»")
        shadowOf(rename).clickMenuItem(R.id.action_save)
        Screens.waitFor { store.chains[group.id]!!.title == "Проект «Альфа»" }
    }

    // ---- helpers ----

    /** The app started as [user]'s, at MainActivity. */
    private fun signedIn(user: User): Activity {
        Screens.startApp(user)
        return Screens.next() as MainActivity
    }

    /** What [user] does on a device of their own: the app's calls, made with their token. */
    private fun <T> asUser(user: User, call: () -> T): T {
        val settings = Injection.provideNetworkSettings(app)
        val saved = settings.authToken
        settings.baseUrl = StandIn.server.baseUrl
        settings.apiUrl = StandIn.server.apiUrl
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
        var startId = 1
        while (true) {
            val intent = shadowApp.nextStartedService ?: return
            val name = intent.component!!.className
            val service = running[name]?.takeUnless { shadowOf(it).isStoppedBySelf } ?: run {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get().also { running[name] = it }
            }
            service.onStartCommand(intent, 0, startId++)
        }
    }

    private fun shownTexts(activity: Activity): List<String> {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        return Screens.texts(activity)
    }

    private fun waitForText(activity: Activity, text: String) = Screens.waitFor { text in shownTexts(activity) }

    /** The list row that shows [text]. */
    private fun rowWith(list: RecyclerView, text: String): View {
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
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
