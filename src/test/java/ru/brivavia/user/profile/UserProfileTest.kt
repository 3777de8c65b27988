package ru.brivavia.user.profile

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.brivavia.complaint.ComplaintActivity
import ru.brivavia.group.Ui
import ru.brivavia.main.MainActivity
import ru.brivavia.main.MainTabs
import ru.brivavia.publications.FeedScreens
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.brivavia.user.badge.GiveThanksActivity
import ru.brivavia.user.list.UserListActivity
import ru.brivavia.user.settings.about_me.AboutMeSettingsActivity
import ru.kingdom.R
import ru.kingdom.standin.Badge
import ru.kingdom.standin.User

/** The user profile: mine from the menu header, another user's, and what its menu and actions open. */
@RunWith(BackendTestRunner::class)
class UserProfileTest {
    /**
     * A getter, so each read goes through BackendStandIn.startOnce and reaches the one server the
     * JVM shares.
     */
    private val store get() = server.store

    /** [user]'s profile, opened by the app signed in as [me], once its header is filled. */
    private fun profileOf(me: User, user: User = me): UserProfileActivity {
        // The activity Screens.startApp returns serves only as the context for the profile's
        // intent.
        val profile = Screens.launch(UserProfileActivity.createIntent(Screens.startApp(me), user.id)) as UserProfileActivity
        // The header is filled in the background. Comparing it to fullName waits until it names
        // the user asked for.
        Screens.waitFor { profile.findViewById<TextView>(R.id.tvName).text == user.fullName }
        return profile
    }

    @Test
    fun followingFromAnotherUsersProfileIsKeptAndCounted() {
        val me = newUser("Fyodor", "Follower")
        val star = newUser("Zlata", "Star")
        val profile = profileOf(me, star)
        val follow = profile.findViewById<Button>(R.id.btnFollow)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.vgActions).visibility)
        assertEquals(profile.getString(R.string.profile_action_follow), follow.text)

        follow.performClick()
        // The button text changes only once the follow request has been answered. After that the
        // store holds the pair (me, star), and star's followers are exactly me.
        Screens.waitFor { follow.text == profile.getString(R.string.profile_action_unfollow) }
        assertTrue((me.id to star.id) in store.follows)
        assertEquals(listOf(me.id), store.followers(star.id).map { it.id })

        // Finishing sets the result intent, and unpackIsFollowed reads true from it.
        profile.finish()
        assertEquals(true, UserProfileActivity.unpackIsFollowed(shadowOf(profile).resultIntent))
    }

    @Test
    fun theFollowersRowOfAProfileOpensItsFollowers() {
        val star = newUser("Serafima", "Star")
        val fan = newUser("Foma", "Fan")
        // The follow is written straight into the store; the app sends no request for it.
        store.follows += fan.id to star.id
        FeedScreens.published(star, "Привет") // the profile's list, with its info row, shows once it has a post
        val profile = profileOf(star)
        Ui.touch(profile, profile.getString(R.string.user_followers_title))
        val followers = Screens.next()!!
        assertTrue(followers is UserListActivity)
        Ui.shown(followers, fan.fullName)
    }

    @Test
    fun settingMyPresenceStatusFromTheProfileMenu() {
        val me = newUser("Stepan", "Status")
        val profile = profileOf(me)
        // A RoboMenuItem carrying the item's id calls the menu handler directly, without inflating
        // a menu.
        profile.onOptionsItemSelected(RoboMenuItem(R.id.action_status))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etStatusIcon)!!.setText("☀")
        dialog.findViewById<EditText>(R.id.etStatusText)!!.setText("On leave")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        Screens.waitFor { me.presenceStatus == "On leave" }
        assertEquals("☀", me.presenceIcon)
        // The status line joins icon and text with one space: "☀" and "On leave" give "☀ On
        // leave".
        assertEquals("☀ On leave", profile.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun editingMyProfileFromTheProfileMenuSavesIt() {
        val me = newUser("Egor", "Editor")
        val profile = profileOf(me)
        profile.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        // The cast fails the test if no activity starts or if another one starts.
        val edit = Screens.next() as AboutMeSettingsActivity
        val name = edit.findViewById<EditText>(R.id.etName)
        // Waiting for the stored first name makes sure the form is filled before its fields are
        // changed.
        Screens.waitFor { name.text.toString() == "Egor" }

        name.setText("Yegor")
        edit.findViewById<EditText>(R.id.etTitle).setText("Engineer")
        edit.findViewById<EditText>(R.id.etRegion).setText("Kazan")
        edit.findViewById<EditText>(R.id.etHobby).setText("Chess")
        edit.findViewById<EditText>(R.id.etLanguages).setText("ru, en")
        edit.findViewById<View>(R.id.btnSave).performClick()

        Screens.waitFor { edit.isFinishing }
        assertEquals(listOf("Yegor", "Engineer", "Kazan", "Chess", "ru, en"),
            listOf(me.firstName, me.position, me.region, me.hobby, me.languages))
    }

    @Test
    fun complainingAboutAUserFromTheProfileMenu() {
        val me = newUser("Kira", "Complainer")
        val rude = newUser("Boris", "Rude")
        val profile = profileOf(me, rude)
        profile.onOptionsItemSelected(RoboMenuItem(R.id.action_complain))
        val complaint = Screens.next() as ComplaintActivity
        // These ids come from ru.brivavia.app.R, not ru.kingdom.R.
        val reasons = complaint.findViewById<RecyclerView>(ru.brivavia.app.R.id.recyclerView)
        // The reasons load in the background, so the test waits until the list has at least one
        // row.
        Screens.waitFor { (reasons.adapter?.itemCount ?: 0) > 0 }
        MainTabs.row(reasons, complaint.getString(R.string.complaint_user_option_spam))!!.findViewById<View>(ru.brivavia.app.R.id.llBase).performClick()
        complaint.findViewById<EditText>(ru.brivavia.app.R.id.etComment).setText("Sends ads")
        complaint.findViewById<View>(ru.brivavia.app.R.id.btnEnter).performClick()

        Screens.waitFor { complaint.isFinishing }
        // The complaint is stored as (complainer, target, text). Here the text is the chosen
        // reason and the comment joined as "Spam: Sends ads".
        assertEquals(Triple(me.id, rude.id, "Spam: Sends ads"), store.userComplaints.last())
        assertEquals(complaint.getString(R.string.complaint_fine), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thankingAColleagueFromTheProfileStoresABadgePublicationForThem() {
        val me = newUser("Tamara", "Thankful")
        val colleague = newUser("Gleb", "Helpful")
        // The title carries colleague.id, so it is unique in a store that lives for the whole JVM
        // and finds this badge's row below.
        val badge = Badge(store.newId(), "Mentor ${colleague.id}", "Teaches", "mentor.png", "care", amountPerUser = 2, accrual = 5)
        store.badges[badge.id] = badge
        val reward = profileOf(me, colleague).findViewById<View>(R.id.btnReward)
        // The reward button shows only once the profile has loaded.
        Screens.waitFor { reward.isShown }
        reward.performClick()
        val thanks = Screens.next() as GiveThanksActivity
        val send = RoboMenuItem(R.id.action_send)

        // Sending before a badge is picked shows the no-reward toast, and the screen stays open
        // for the second try.
        thanks.onOptionsItemSelected(send)
        assertEquals(thanks.getString(R.string.give_thanks_no_reward), ShadowToast.getTextOfLatestToast())
        Ui.row(thanks, badge.title).performClick()
        thanks.findViewById<EditText>(R.id.etText).setText("For the review")
        thanks.onOptionsItemSelected(send)

        Screens.waitFor { thanks.isFinishing }
        // single fails the test unless exactly one post in the store has me as its author.
        val post = store.posts.values.single { it.authorId == me.id }
        assertEquals(listOf(badge.id, listOf(colleague.id), "For the review"), listOf(post.badgeId, post.assignedTo, post.text))
    }
}
