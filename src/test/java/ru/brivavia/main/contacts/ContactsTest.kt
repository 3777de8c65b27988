package ru.brivavia.main.contacts

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.common.SubtitleDelegate
import ru.brivavia.group.Ui
import ru.brivavia.main.MainActivity
import ru.brivavia.main.MainTabs
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.R
import ru.kingdom.standin.User

/** The contacts tab: the users I follow, then everyone else, following and unfollowing them. */
@RunWith(BackendTestRunner::class)
class ContactsTest {
    private val store get() = server.store

    /** Signs in as a new user who follows a new user, opens the contacts tab and waits for both sections. */
    private fun contactsOf(me: User, followed: User): Pair<MainActivity, RecyclerView> {
        // Pairs run follower to followed.
        store.follows += me.id to followed.id
        // An extra user keeps the others section non-empty, so index 3 exists.
        newUser("Olga", "Other")
        val main = MainTabs.start(me)
        MainTabs.open(main, R.id.nav_contacts)
        val list = main.findViewById<RecyclerView>(R.id.rvContacts)
        // MainTabs.row lays the list out at a fixed 1080 by 4000, so rows below the window still
        // bind; the second check waits for the others section.
        Screens.waitFor { MainTabs.row(list, followed.fullName) != null && (list.adapter as DelegationAdapter).items.any { it is OtherContactModel } }
        return main to list
    }

    private val RecyclerView.items get() = (adapter as DelegationAdapter).items

    @Test
    fun contactsListFollowingsFirstAndCheckingAnotherUserFollowsThem() {
        val me = newUser("Mira", "Contacts")
        val star = newUser("Stella", "Followed")
        val (main, list) = contactsOf(me, star)

        assertEquals(main.getString(R.string.contacts_section_following), (list.items[0] as SubtitleDelegate.Item).text)
        assertEquals(star.id, (list.items[1] as FollowingContactModel).user.id)
        assertEquals(main.getString(R.string.contacts_section_follow), (list.items[2] as SubtitleDelegate.Item).text)
        val others = list.items.filterIsInstance<OtherContactModel>().map { it.user.id }
        assertTrue(me.id !in others && star.id !in others)

        val other = list.items[3] as OtherContactModel
        assertTrue(Ui.row(main, other.user.fullName).findViewById<ImageView>(R.id.onlineStatus).drawable != null) // the dot, when online
        // A real touch, so the checkbox must be on screen.
        Ui.touch(Ui.row(main, other.user.fullName).findViewById(ru.brivavia.R.id.checkbox))
        Screens.waitFor { (me.id to other.user.id) in store.follows }
        // The row is laid out again after the store changed and must now show the box checked.
        assertTrue(MainTabs.row(list, other.user.fullName)!!.findViewById<CheckBox>(ru.brivavia.R.id.checkbox).isChecked)
    }

    @Test
    fun tappingAnotherUsersNameOpensTheirProfile() {
        val (main, list) = contactsOf(newUser("Nora", "Contacts"), newUser("Nestor", "Followed"))
        Ui.touch(main, (list.items[3] as OtherContactModel).user.fullName)
        assertTrue(Screens.next() is UserProfileActivity)
    }

    @Test
    fun deletingAFollowingUnfollowsThemAndDropsTheSection() {
        val me = newUser("Dana", "Contacts")
        val star = newUser("Stas", "Deleted")
        val (_, list) = contactsOf(me, star)

        MainTabs.row(list, star.fullName)!!.findViewById<View>(R.id.tvDelete).performClick()
        Screens.waitFor { list.items.none { it is FollowingContactModel } }
        assertTrue((me.id to star.id) !in store.follows)
        // With no follow left, only one subtitle remains and it comes first, so the following
        // section lost its header too.
        assertTrue(list.items.first() is SubtitleDelegate.Item && list.items.count { it is SubtitleDelegate.Item } == 1)
    }

    @Test
    fun unfollowingOnTheProfileReturnsTheFlagToContacts() {
        val me = newUser("Pavel", "Contacts")
        val star = newUser("Polina", "Profiled")
        val (main, list) = contactsOf(me, star)

        MainTabs.row(list, star.fullName)!!.findViewById<View>(R.id.userContainer).performClick()
        val profile = Screens.next() as UserProfileActivity
        val follow = profile.findViewById<Button>(R.id.btnFollow)
        Screens.waitFor { follow.text == profile.getString(R.string.profile_action_unfollow) }
        follow.performClick()
        Screens.waitFor { follow.text == profile.getString(R.string.profile_action_follow) }
        assertTrue((me.id to star.id) !in store.follows)

        profile.finish()
        // Finishing does not reach main by itself here; once the result is delivered, the tab must
        // drop the following row.
        shadowOf(main).receiveResult(profile.intent, shadowOf(profile).resultCode, shadowOf(profile).resultIntent)
        Screens.waitFor { list.items.none { it is FollowingContactModel } }
    }

    @Test
    fun searchingContactsSuggestsUsersAndOpensTheProfile() {
        val me = newUser("Sergey", "Searcher")
        // A nanoTime suffix makes the last name unlikely to match anyone else's.
        val wanted = newUser("Vasilisa", "Findme" + System.nanoTime() % 100000)
        val main = MainTabs.start(me)
        MainTabs.open(main, R.id.nav_contacts)

        // Sent in lower case with submit true; the suggestion must still match the stored name.
        main.searchView.setQuery(wanted.lastName.lowercase(), true)
        val suggestions = main.searchView.suggestionsList
        Screens.waitFor { MainTabs.row(suggestions, wanted.fullName) != null }
        MainTabs.row(suggestions, wanted.fullName)!!.performClick()
        val profile = Screens.next() as UserProfileActivity
        // The profile screen carries the chosen user's id in its intent.
        assertEquals(wanted.id, UserProfileActivity.unpackUserId(profile.intent))
        Screens.waitFor { Screens.texts(profile).contains(wanted.fullName) }
    }
}
