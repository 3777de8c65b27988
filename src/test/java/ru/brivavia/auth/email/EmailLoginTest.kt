/*
 * Drives e-mail sign-in and password restore through the real screens under BackendTestRunner.
 * Each test creates a user on StandIn and reaches EmailLoginActivity from the phone screen. It
 * then types into fields by view id and follows Screens.next from screen to screen. Results are
 * checked against the app's stored user id and against the codes that StandIn's signIn records.
 */
package ru.brivavia.auth.email

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import com.google.android.material.textfield.TextInputLayout
import ru.brivavia.auth.restore.RestorePasswordActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R

/** Sign-in by e-mail and password (the home code), from the phone screen. */
@RunWith(BackendTestRunner::class)
class EmailLoginTest {
    /**
     * Shorthands that look a view up by id on the activity and type into it or tap it.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun emailScreen(): Activity {
        // The start screen is passed over; the screen after it is the phone screen, which is shown
        // when nobody is signed in.
        val phoneScreen = Screens.startApp().let { Screens.next()!! }
        phoneScreen.click(R.id.btnEmailLogin)
        return Screens.next()!!.also { assertTrue(it is EmailLoginActivity) }
    }

    @Test
    fun signsInByEmailAndPassword() {
        // Appending the user's id ties the address to this user, so it cannot match another test's
        // user.
        val user = StandIn.newUser("Dina").apply { email = "dina${id}@stand.in"; password = "secret12" }
        val screen = emailScreen()
        screen.type(R.id.etLogin, user.email!!)
        screen.type(R.id.etPassword, "secret12")
        screen.click(R.id.btnEnter)
        var next = Screens.next()!!
        // Onboarding may come between sign-in and the main screen; tapping skip gets past it.
        if (next is OnboardingActivity) next = next.skipButton.performClick().let { Screens.next()!! }
        assertTrue(next is MainActivity)
        // The signed-in identity is read back from the app's auth data source, not from what the
        // screen shows.
        assertEquals(user.id, Injection.provideAuthDataSource(next).myUserId())
    }

    @Test
    fun restoringThePasswordRefusesAnEmptyLoginAndSendsANewPassword() {
        val user = StandIn.newUser("Rosa").apply { email = "rosa${id}@stand.in"; password = "old-secret" }
        emailScreen().click(R.id.btnForget)
        val restore = Screens.next()!!
        assertTrue(restore is RestorePasswordActivity)
        restore.click(R.id.btnRestore)
        // With the login left empty, the restore tap stops at the form error.
        assertEquals(restore.getString(R.string.email_login_fill_required), restore.findViewById<TextInputLayout>(R.id.tilLogin).error)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the button's tap guard lets go
        restore.type(R.id.etLogin, user.email!!)
        restore.click(R.id.btnRestore)
        // The shown dialog marks the server's answer; signIn has recorded the new password once it
        // appears.
        Screens.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The last code signIn recorded for this e-mail must equal the password the store now
        // holds for the user.
        assertEquals(StandIn.server.signIn.lastCode(user.email!!), user.password)
    }
}
