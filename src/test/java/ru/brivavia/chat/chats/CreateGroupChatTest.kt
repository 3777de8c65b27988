/*
 * Drives group creation through the screens under Robolectric. The messenger tab's menu opens
 * CreateGroupActivity, which opens AddParticipantActivity; the picker's result is handed back by
 * hand, and the create button then opens SingleChatActivity. The test takes each Screens.next()
 * result as the screen the previous step opened, so the steps must stay in this order. The checks
 * read the StandIn server's store for one group chain holding both users, then wait for the
 * conversation to show the title. rowWith and textsOf find a participant row by its visible text.
 */
package ru.brivavia.chat.chats

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.brivavia.chat.chats.group.CreateGroupActivity
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.main.MainActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import java.util.concurrent.TimeUnit

/** A group chat created from the messenger tab's menu: a title and a picked participant make a group chain, which opens. */
@RunWith(BackendTestRunner::class)
class CreateGroupChatTest {

    /**
     * A getter, so StandIn.server.store is read on each access rather than once when the test
     * object is built.
     */
    private val store get() = StandIn.server.store

    @Test
    fun aGroupChatCreatedFromTheMessengerTabHoldsBothUsersAndOpens() {
        val anna = StandIn.newUser("Анна", "Петрова")
        // The nanoTime suffix, below one million, makes this first name, and so the search typed
        // below, unlikely to match any other user in the store.
        val boris = StandIn.newUser("Борис${System.nanoTime() % 1_000_000}", "Иванов")
        // Putting anna.id in the title lets the single { } lookup below find exactly this chain;
        // single throws if no chain or several chains carry the title.
        val title = "Проект ${anna.id}"

        Screens.startApp(anna)
        val main = Screens.next() as MainActivity
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_messenger
        // clickMenuItem returns a Boolean, which serves as the waited-for condition, so this step
        // passes once the menu handles the item.
        Screens.waitFor { shadowOf(main).clickMenuItem(R.id.action_create_group) }
        val create = Screens.next()!!
        assertTrue(create is CreateGroupActivity)

        create.findViewById<EditText>(R.id.etGroupName).setText(title)
        create.findViewById<View>(R.id.tvAddParticipants).performClick()
        val pick = Screens.next()!!
        assertTrue(pick is AddParticipantActivity)
        val users = pick.findViewById<RecyclerView>(R.id.rvUsers)
        Screens.waitFor { (users.adapter?.itemCount ?: 0) > 0 } // the first page, before the search
        pick.findViewById<EditText>(R.id.etSearch).setText(boris.firstName)
        // Runs main-looper tasks scheduled up to one second ahead, so work that the text change
        // posts with a delay can run before the wait below.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        Screens.waitFor { rowWith(users, "${boris.firstName} Иванов") != null }
        // rowWith is called again rather than reused from the wait, because it lays the list out
        // afresh and returns the row as it stands now.
        rowWith(users, "${boris.firstName} Иванов")!!.performClick()
        pick.findViewById<View>(R.id.vgAddParticipants).performClick()
        // Gives the create screen the picker's result code and data; Robolectric matches the
        // pending request by the picker's own launch intent.
        shadowOf(create).receiveResult(pick.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)

        create.findViewById<View>(R.id.btnCreate).performClick()
        val conversation = Screens.next() as SingleChatActivity
        val chain = store.chains.values.single { it.title == title }
        assertTrue(chain.isGroup)
        // Comparing sets ignores the order of the chain's users and any repeats.
        assertEquals(setOf(anna.id, boris.id), chain.users.toSet())
        assertTrue(create.isFinishing)
        Screens.waitFor { conversation.supportActionBar?.title == title }
    }

    /** The list row that shows [text], or null; laid out tall, so that rows appended by other loads do not hide it. */
    private fun rowWith(list: RecyclerView, text: String): View? {
        // An exact 1080 by 100000 size makes the RecyclerView attach as many rows as fit in that
        // height, not only one screen's worth; rows beyond it are not children and stay unseen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 100_000)
        // Only attached children are searched, and text must equal the whole of one TextView's
        // text, because in on a list tests element equality.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in textsOf(it) }
    }

    /**
     * Collects text depth-first; EditText and Button extend TextView, so their text is included
     * too.
     */
    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }
}
