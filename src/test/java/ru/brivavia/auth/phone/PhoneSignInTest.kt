/*
 * Walks phone sign-in through each branch that can follow sending a phone: straight to the code
 * screen, a choice of company, agreement then registration and captcha for a new phone, or
 * refusal. sendPhone and enterCode carry each test from the start screen to the code screen and
 * past the optional onboarding. They read codes from what StandIn's signIn recorded rather than
 * from the UI. A test that changes the store's newPhones policy restores it in finally, because
 * the store is shared through StandIn.server.
 */
package ru.brivavia.auth.phone

import android.app.Activity
import android.os.Looper
import java.time.Duration
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.phone.companies.SelectCompanyActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.Company
import ru.kingdom.standin.NewPhones

/** Sign-in by phone from the start: the phone, the code the stand-in "sent", the main screen. */
@RunWith(BackendTestRunner::class)
class PhoneSignInTest {
    /**
     * The store is reached through the server, so the companies, users and policies set here are
     * what the app's requests see.
     */
    private val server = StandIn.server
    private val store = server.store

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The phone screen the start opens when nobody is signed in, with [phone] sent. */
    private fun sendPhone(phone: String): Activity {
        val screen = Screens.startApp().let { Screens.next()!! }
        assertTrue(screen is PhoneLoginActivity)
        screen.type(R.id.etPhone, phone)
        screen.click(R.id.btnSendCode)
        return Screens.next()!!
    }

    /** The code screen given the code the stand-in sent to [phone]; the screen after it, past the onboarding. */
    private fun enterCode(codeScreen: Activity, phone: String): Activity {
        assertTrue(codeScreen is AuthCodeActivity)
        codeScreen.type(R.id.etAuthCode, server.signIn.lastCode(phone)!!)
        codeScreen.click(R.id.btnEnter)
        val next = Screens.next()!!
        if (next !is OnboardingActivity) return next
        next.skipButton.performClick()
        return Screens.next()!!
    }

    @Test
    fun signsInByPhoneFromTheStart() {
        val user = StandIn.newUser("Anna")
        val main = enterCode(sendPhone(user.phone!!), user.phone!!)
        assertTrue(main is MainActivity)
        assertEquals(user.id, Injection.provideAuthDataSource(main).myUserId())
    }

    @Test
    fun wrongCodeIsShownOnTheCodeScreen() {
        val user = StandIn.newUser("Oleg")
        val codeScreen = sendPhone(user.phone!!)
        // The code typed always differs from the one sent: "0000", or "1111" when "0000" is the
        // real code.
        codeScreen.type(R.id.etAuthCode, "0000".takeIf { it != server.signIn.lastCode(user.phone!!) } ?: "1111")
        codeScreen.click(R.id.btnEnter)
        val error = codeScreen.getString(R.string.auth_code_incorrect_code)
        Screens.waitFor { codeScreen.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilAuthCode).error == error }
        // Screens.next(1) finds no further screen, so a wrong code keeps the user on the code
        // screen.
        assertEquals(null, Screens.next(1))
    }

    @Test
    fun choosesCompanyThenSignsIn() {
        val user = StandIn.newUser("Boris")
        // Two companies that list the user's phone make SelectCompanyActivity come up instead of
        // the code screen.
        listOf("Office", "Plant").forEach { title ->
            Company(store.newId(), title).apply { phones += user.phone!! }.also { store.companies[it.id] = it }
        }
        val choice = sendPhone(user.phone!!)
        assertTrue(choice is SelectCompanyActivity)
        val list = choice.findViewById<RecyclerView>(R.id.rvAddresses)
        Screens.waitFor { list.adapter!!.itemCount == 2 }
        // RecyclerView creates no child rows without a measure and layout pass, and
        // findViewHolderForAdapterPosition needs a laid-out row.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val main = enterCode(Screens.next()!!, user.phone!!)
        assertTrue(main is MainActivity)
        assertEquals(user.id, Injection.provideAuthDataSource(main).myUserId())
    }

    @Test
    fun newPhoneAcceptsAgreementPassesCaptchaAndRegisters() {
        val phone = StandIn.newPhone()
        val agreement = sendPhone(phone)
        assertTrue(agreement is AgreementActivity)
        // Waits until the usage rules' title is among the shown texts before accepting.
        Screens.waitFor { store.usageRulesTitle in Screens.texts(agreement) }
        agreement.click(R.id.btnAccept)
        val register = Screens.next()!!
        assertTrue(register is RegisterUserActivity)
        register.type(R.id.etName, "Vera")
        register.type(R.id.etLastName, "New")
        register.click(R.id.btnReady)

        val captcha = Screens.next()!!
        assertTrue(captcha is CaptchaActivity)
        Screens.waitFor { captcha.findViewById<ImageView>(R.id.ivCaptcha).drawable != null }
        // The captcha answer is the last code signIn recorded on the "captcha" channel, not one
        // read from the image.
        captcha.type(R.id.etCaptcha, server.signIn.sentCodes.last { it.channel == "captcha" }.code)
        captcha.click(R.id.btnEnter)
        Screens.waitFor { captcha.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).resultCode)
        // Robolectric does not pass the finished captcha's result back by itself. The register
        // screen receives RESULT_OK here, and Ready is then tapped again.
        shadowOf(register).receiveResult(captcha.intent, Activity.RESULT_OK, null)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the button's tap guard lets go
        register.click(R.id.btnReady)
        val main = enterCode(Screens.next()!!, phone)
        assertTrue(main is MainActivity)
        // The store's record shows the registration complete: signed up, policy accepted, and the
        // full name joined from the two fields.
        assertTrue(store.userByPhone(phone)!!.run { signedUp && policyAccepted && fullName == "Vera New" })
    }

    @Test
    fun anUnknownPhoneIsToldItIsNotRegisteredAndTheFormComesBack() {
        // REFUSE makes the store turn unknown phones away. The finally block puts REGISTER back so
        // that later tests on the shared store can register new phones.
        store.newPhones = NewPhones.REFUSE
        try {
            val screen = Screens.startApp().let { Screens.next()!! }
            screen.type(R.id.etPhone, StandIn.newPhone())
            screen.click(R.id.btnSendCode)
            Screens.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the fades end
            // After the refusal dialog, the form container is visible again for another try.
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.vgContainer).visibility)
        } finally {
            store.newPhones = NewPhones.REGISTER
        }
    }
}
