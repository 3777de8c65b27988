/*
 * Checks the notifications tab and the push settings screen it opens, against
 * StandIn.server.store. One user following another from a profile must create a notification for
 * the followed user. The tab marks notifications read only after staying open for
 * MainPresenter.READ_ALL_TIMEOUT_MS. The first test waits that out with Thread.sleep, so it takes
 * at least the timeout plus a second.
 */
package ru.brivavia.main.notifications

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.main.MainActivity
import ru.brivavia.main.MainPresenter
import ru.brivavia.main.MainTabs
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.user.settings.notifications.NotificationSettingsActivity
import ru.kingdom.R

/** The notifications tab: what other users did, read marks, and the push settings it opens. */
@RunWith(BackendTestRunner::class)
class NotificationsTest {
    private val store get() = server.store

    @Test
    fun anotherUsersFollowShowsInNotificationsIsMarkedReadAndOpensTheirProfile() {
        val me = newUser("Nadia", "Notified")
        val fan = newUser("Foma", "Fan")
        // Signed in as the fan, the profile opened is mine, so the follow creates my notification.
        val theirView = Screens.launch(UserProfileActivity.createIntent(MainTabs.start(fan), me.id))
        val follow = theirView.findViewById<Button>(R.id.btnFollow)
        Screens.waitFor { theirView.findViewById<View>(R.id.vgActions).visibility == View.VISIBLE } // the profile has loaded
        assertEquals(theirView.getString(R.string.profile_action_follow), follow.text)
        follow.performClick()
        Screens.waitFor { store.notifications.any { it.userId == me.id } }

        val main = MainTabs.start(me)
        MainTabs.open(main, R.id.nav_notifications)
        MainTabs.open(main, R.id.nav_contacts) // left before the timeout: nothing is marked read
        // One second past the timeout, so a read-all timer left running from the first visit would
        // have fired by now.
        Thread.sleep(MainPresenter.READ_ALL_TIMEOUT_MS + 1000)
        assertTrue(store.notifications.filter { it.userId == me.id }.none { it.read })
        MainTabs.open(main, R.id.nav_notifications)
        val list = main.findViewById<RecyclerView>(R.id.rvNotifications)
        Screens.waitFor { MainTabs.row(list, fan.fullName) != null }
        // Staying on the tab this time lets the timeout pass, after which every notification of
        // mine must be read.
        Screens.waitFor { store.notifications.filter { it.userId == me.id }.all { it.read } }

        MainTabs.row(list, fan.fullName)!!.performClick()
        assertEquals(fan.id, UserProfileActivity.unpackUserId(Screens.next()!!.intent))
    }

    @Test
    fun pushSettingsFromTheNotificationsMenuLoadAndSaveTheSwitch() {
        // Only postLike is switched off beforehand, so once loaded the screen should show it off
        // and newFollower on.
        val me = newUser("Petr", "Pushed").apply { pushSettings["postLike"] = false }
        val main = MainTabs.start(me)
        MainTabs.open(main, R.id.nav_notifications)
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = Screens.next() as NotificationSettingsActivity
        val postLike = settings.findViewById<CompoundButton>(R.id.scNotificationsPostLike)
        val newFollower = settings.findViewById<CompoundButton>(R.id.scNotificationsNewFollower)
        Screens.waitFor { newFollower.isChecked }
        assertEquals(false, postLike.isChecked)

        newFollower.performClick()
        Screens.waitFor { me.pushSettings["newFollower"] == false }
        // Saving the toggled switch must leave the other stored key as it was.
        assertEquals(false, me.pushSettings["postLike"])
    }
}
