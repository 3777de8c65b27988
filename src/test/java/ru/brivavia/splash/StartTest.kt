package ru.brivavia.splash

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.clearer.DataClearActivity
import ru.brivavia.main.MainActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.R

/** The start signed in: a push tap through the splash screen, a token the server no longer knows, an updated agreement. */
@RunWith(BackendTestRunner::class)
class StartTest {
    private val store = StandIn.server.store
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pushTapOpensTheNewFollowersProfileAndReadsTheNotification() {
        val me = StandIn.newUser("Mira")
        val fan = StandIn.newUser("Fedor", "Fan")
        val note = store.notify(me.id, "new_follower", "Fedor Fan follows you", fan.id, fan.id)
        // The first started screen must be the main one before the push intent arrives.
        assertTrue(Screens.startApp(me).let { Screens.next() } is MainActivity)

        Screens.launch(SplashActivity.createNotificationIntent(app, mapOf("type" to "new_follower",
            "notification_id" to note.id.toString(), "text" to note.bodyHtml, "user_id" to fan.id.toString())))
        val profile = Screens.next()!!
        assertTrue(profile is UserProfileActivity)
        Screens.waitFor { "Fedor Fan" in Screens.texts(profile) }
        assertTrue(note.read)
    }

    @Test
    fun obsoleteTokenOffersToClearTheAppsData() {
        val me = StandIn.newUser("Olga")
        Screens.startApp(me)
        // All of the user's tokens are revoked after start, so the app's next request is rejected.
        store.tokens.values.filter { it.userId == me.id }.forEach { store.revokeToken(it.value) }
        // the app opens the offer from the failed request's thread, beside the splash screen's own way on
        var offer: Intent? = null
        // Takes started intents until one targets DataClearActivity and keeps that one to launch;
        // other started intents are dropped.
        Screens.waitFor { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DataClearActivity::class.java.name }?.also { offer = it } != null }
        Screens.launch(offer!!)
        Screens.waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Robolectric's ActivityManager shadow records that the app's user data was cleared.
        Screens.waitFor { shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isApplicationUserDataCleared }
    }

    @Test
    fun anUpdatedAgreementOpensOnceAndClosesWhenAccepted() {
        val me = StandIn.newUser("Gleb").apply { policyAccepted = false }
        Screens.startApp(me)
        // Collects started activities until Screens.next returns null, and single then requires
        // exactly one AgreementActivity among them.
        val started = generateSequence { Screens.next(2) }.toList()
        val agreement = started.single { it is AgreementActivity }
        Screens.waitFor { store.usageRulesTitle in Screens.texts(agreement) }
        agreement.findViewById<View>(R.id.btnAccept).performClick()
        Screens.waitFor { agreement.isFinishing }
        assertTrue(me.policyAccepted)
        // After acceptance, no further activity starts.
        assertNull(Screens.next(1))
    }
}
