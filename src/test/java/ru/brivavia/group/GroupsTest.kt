/*
 * Exercises the group screens: the list reached from the main menu, a group's own screen opened by
 * intent, the participant picker, and the create form. Each test creates a group with
 * store.addGroup and acts through clicks or window touches. It then checks the group's members,
 * requests and follows in the store as well as what the screens show. Robolectric does not deliver
 * activity results by itself, so pick finishes the picker and hands its result back by hand. It
 * must therefore run right after the tap that opens the picker.
 */
package ru.brivavia.group

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.brivavia.app.R
import ru.brivavia.group.list.GroupsListActivity
import ru.brivavia.group.modify.ModifyGroupActivity
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.publications.FeedScreens
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.standin.User

@RunWith(BackendTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough that each list shows its rows below the headers
class GroupsTest {
    /**
     * A getter, so every access reads the server's store as it is at that moment.
     */
    private val store get() = StandIn.server.store

    /** The group's screen, as its callers open it, for [user] signed in. */
    private fun open(user: User, g: ru.kingdom.standin.Group): Activity =
        Screens.startApp(user).let { Screens.launch(GroupActivity.createIntent(it, g.id)) }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so a
     * button on a hidden tab or a gone view counts as absent.
     */
    private fun Activity.shows(id: Int) = findViewById<View>(id).isShown


    @Test
    fun myGroupsFromTheMenuOpenAGroup() {
        val me = StandIn.newUser("Ilya")
        store.addGroup("Hikers ${me.id}", "Weekend trips", "Public", me)
        val list = Ui.fromMenu(me, R.id.vgGroups)
        assertTrue(list is GroupsListActivity)
        Ui.tap(list, "Hikers ${me.id}")
        val group = Screens.next()!!
        assertTrue(group is GroupActivity)
        Ui.shown(group, "Hikers ${me.id}")
        // The user passed to addGroup is a member, which the leave button, rather than join,
        // confirms.
        assertTrue(group.shows(R.id.buttonLeave))
    }

    @Test
    fun joiningFromTheRowOfAllGroups() {
        val owner = StandIn.newUser("Vera")
        val g = store.addGroup("!Choir ${owner.id}", "", "Public", owner)
        val me = StandIn.newUser("Gleb")
        val list = Ui.fromMenu(me, R.id.vgGroups)
        // The row's menu button joins without opening the group, so only the store is checked, not
        // the row.
        Ui.row(list, g.title).findViewById<View>(R.id.ivMenuButton).performClick()
        Screens.waitFor { me.id in g.members }
    }

    @Test
    fun joiningAnOpenGroupMakesTheUserAMember() {
        val g = store.addGroup("Runners", "", "Public", StandIn.newUser("Olga"))
        val me = StandIn.newUser("Pavel")
        val group = open(me, g)
        // Join only shows once the group has loaded and found me outside it; clicking earlier
        // would hit a view not yet shown.
        Screens.waitFor { group.shows(R.id.buttonJoin) }
        group.findViewById<View>(R.id.buttonJoin).performClick()
        Screens.waitFor { group.shows(R.id.buttonLeave) }
        assertTrue(me.id in g.members)
        assertEquals(group.getString(R.string.group_joined_group_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingAGroupEndsTheMembership() {
        val g = store.addGroup("Chess", "", "Public", StandIn.newUser("Roman"))
        val me = StandIn.newUser("Lena").also { g.members += it.id }
        val group = open(me, g)
        Screens.waitFor { group.shows(R.id.buttonLeave) }
        group.findViewById<View>(R.id.buttonLeave).performClick()
        Screens.waitFor { group.shows(R.id.buttonJoin) }
        assertFalse(me.id in g.members)
        // Other members remain, so leaving keeps the screen open, unlike the last-member case
        // below.
        assertFalse(group.isFinishing)
    }

    @Test
    fun theLastMemberLeavingRemovesTheGroupAndClosesIt() {
        val me = StandIn.newUser("Anton")
        val g = store.addGroup("Alone", "", "Public", me)
        val group = open(me, g)
        Screens.waitFor { group.shows(R.id.buttonLeave) }
        group.findViewById<View>(R.id.buttonLeave).performClick()
        // With me the only member, leaving must delete the group and finish the screen with a
        // result that unpackGroupRemoved reads back as true.
        Screens.waitFor { group.isFinishing }
        assertFalse(store.groups.containsKey(g.id))
        assertEquals(true, GroupActivity.unpackGroupRemoved(shadowOf(group).resultIntent))
    }

    @Test
    fun aJoinRequestToAClosedGroupShowsAsWaiting() {
        // A PrivateVisible group turns joining into a request: my id goes into requests, not
        // members.
        val g = store.addGroup("Board", "", "PrivateVisible", StandIn.newUser("Boris"))
        val me = StandIn.newUser("Kira")
        val first = open(me, g)
        Screens.waitFor { first.shows(R.id.buttonJoin) }
        first.findViewById<View>(R.id.buttonJoin).performClick()
        Screens.waitFor { me.id in g.requests }
        assertFalse(me.id in g.members)

        // A new screen for the same group loads the pending request and must show the waiting
        // button instead of join.
        val again = Screens.launch(GroupActivity.createIntent(first, g.id))
        Screens.waitFor { again.shows(R.id.buttonWaitingVerification) }
        again.findViewById<View>(R.id.buttonWaitingVerification).performClick()
        assertEquals("Заявка находится на рассмотрении", ShadowToast.getTextOfLatestToast())
    }

    /** On the picker [from] opened, [friend] found, picked and handed back to [from]. */
    private fun pick(from: Activity, friend: User) {
        val pick = Screens.next()!!
        assertTrue(pick is AddParticipantActivity)
        val users = pick.findViewById<RecyclerView>(R.id.rvUsers)
        Screens.waitFor { (users.adapter?.itemCount ?: 0) > 0 } // the first page, before the search
        assertTrue(Ui.fieldsHinted(pick.window.decorView))
        pick.findViewById<EditText>(R.id.etSearch).setText(friend.firstName)
        // One second of main-looper time passes so the text typed into the search field is acted
        // on before its row is looked up.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        Ui.row(pick, "${friend.firstName} Test").performClick()
        // Touched through the window rather than clicked, so the add action must really be on
        // screen; touch fails with off the screen otherwise.
        Ui.touch(pick.findViewById(R.id.tvActionAdd))
        assertTrue(pick.isFinishing)
        // The picker's own intent stands as the request, and its result code and data go to from,
        // which otherwise never learns the chosen user.
        shadowOf(from).receiveResult(pick.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
    }

    @Test
    fun aParticipantAddedFromTheTabShowsInTheListAndTheCount() {
        val me = StandIn.newUser("Dina").apply { photo = FeedScreens.png }
        // The nanoTime remainder gives a name that is unlikely to repeat, so searching by first
        // name narrows the picker to this friend.
        val friend = StandIn.newUser("Pal${System.nanoTime() % 1_000_000}")
        val g = store.addGroup("Quiz", "", "Public", me)
        val group = open(me, g)
        // The pager has three pages once loaded; page 1 holds the member rows checked below.
        Screens.waitFor { group.findViewById<ViewPager>(R.id.vpGroup).adapter?.count == 3 }
        group.findViewById<ViewPager>(R.id.vpGroup).setCurrentItem(1, false)
        assertTrue(Ui.row(group, "Dina Test").findViewById<ImageView>(R.id.onlineStatus).drawable != null) // the dot, when online
        Screens.waitFor { FeedScreens.loaded(Ui.row(group, "Dina Test"), R.id.ivAvatar) }
        Screens.waitFor { group.shows(R.id.fabGroup) }
        group.findViewById<View>(R.id.fabGroup).performClick()
        pick(group, friend)

        Ui.shown(group, "${friend.firstName} Test")
        // The header joins the open label and the plural member count with a newline; the quantity
        // is 2, for me and the friend.
        Ui.shown(group, "${group.getString(R.string.group_open)}\n${group.resources.getQuantityString(R.plurals.group_members_quantity, 2, 2)}")
        assertEquals(setOf(me.id, friend.id), g.members.toSet())

        val menu = Ui.row(group, "${friend.firstName} Test").findViewById<View>(R.id.ivMenu)
        assertTrue(menu.isShown)
        menu.performClick() // follows the participant
        Screens.waitFor { (me.id to friend.id) in store.follows }
    }

    @Test
    fun creatingAGroupWhoseParticipantsArePickedRemovedAndPickedAgain() {
        val me = StandIn.newUser("Egor")
        val friend = StandIn.newUser("Friend${System.nanoTime() % 1_000_000}")
        val other = StandIn.newUser("Other${System.nanoTime() % 1_000_000}")
        val list = Ui.fromMenu(me, R.id.vgGroups)
        // The shadow invokes the options item directly, with no toolbar tap.
        shadowOf(list).clickMenuItem(R.id.action_create)
        val modify = Screens.next()!!
        assertTrue(modify is ModifyGroupActivity)
        assertTrue(modify.findViewById<ImageView>(R.id.ivGroupTypeHelp).run { isShown && drawable != null })
        assertTrue(modify.findViewById<ImageView>(R.id.ivAvatar).drawable != null)
        Ui.shown(modify, "Выбрать фото группы")
        assertTrue(Ui.fieldsHinted(modify.window.decorView))
        modify.findViewById<EditText>(R.id.etTitle).setText("Book club ${me.id}")
        modify.findViewById<EditText>(R.id.etDescription).setText("Reading together")

        Ui.touch(modify, "Добавить участников")
        pick(modify, friend)
        Ui.touch(modify, "Добавить") // the add tile
        pick(modify, other)
        Ui.shown(modify, "Участники: 2")
        // Touching a participant's name takes them out of the form. After both are removed and the
        // friend is picked again, the count reads 1.
        Ui.touch(modify, "${friend.firstName} Test")
        Ui.touch(modify, "${other.firstName} Test")
        Ui.touch(modify, "Добавить участников")
        pick(modify, friend)
        Ui.shown(modify, "Участники: 1")

        modify.findViewById<View>(R.id.btnSave).performClick()
        Screens.waitFor { modify.isFinishing }
        // single throws if no group, or more than one, has this title; the id suffix keeps it
        // unique.
        val created = store.groups.values.single { it.title == "Book club ${me.id}" }
        assertEquals("Reading together", created.description)
        // The creator plus the one friend left after the removals; other must not appear.
        assertEquals(setOf(me.id, friend.id), created.members.toSet())
        assertEquals(Activity.RESULT_OK, shadowOf(modify).resultCode)
    }

    @Test
    fun anOfficialGroupIsMarkedAndOpensNoPostEditorToAMember() {
        val g = store.addGroup("!News ${System.nanoTime() % 1_000_000}", "", "Public", StandIn.newUser("Admin"))
        // Set on the stored group after it is created, so the list and screen read it from the
        // server.
        g.official = true
        val me = StandIn.newUser("Reader").also { g.members += it.id }
        val list = Ui.fromMenu(me, R.id.vgGroups)
        val row = Ui.row(list, g.title)
        assertTrue(row.findViewById<ImageView>(R.id.ivOfficialGroup).run { isShown && drawable != null })
        assertFalse(row.findViewById<View>(R.id.ivClosedGroup).isShown)
        Ui.touch(list, g.title)
        val group = Screens.next()!!
        Screens.waitFor { group.shows(R.id.buttonLeave) }
        assertTrue(group.shows(R.id.tvOfficial))
        // The official label must take the title's text colour.
        assertEquals(group.findViewById<TextView>(R.id.tvTitle).currentTextColor, group.findViewById<TextView>(R.id.tvOfficial).currentTextColor)
        group.findViewById<View>(R.id.fabGroup).performClick()
        // Null means no further screen opened after the fab click, so a plain member gets no post
        // editor.
        assertEquals(null, Screens.next(2))
    }
}
