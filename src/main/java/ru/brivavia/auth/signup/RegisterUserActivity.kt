/*
 * Runs the sign-up form: it checks that the name and last name are filled in, then passes them
 * with position, subdivision and the URL, phone number and policy flag from the launching intent
 * to RegisterUserPresenter. The presenter answers through the View callbacks, which open the
 * captcha screen for a result, open code confirmation, or show an error. The screen shows the
 * loading state while a request runs, goes back to the form after a captcha returns or before code
 * confirmation opens, and shows the error state on failure. The presenter is created and started
 * in onCreate and stopped in onDestroy.
 */
package ru.brivavia.auth.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_register_user.*
import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class RegisterUserActivity : BaseActivity(), LoadState, RegisterUserPresenter.View {

    override val mainView: View get() = vgContainer

    /**
     * Must be assigned before showError runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private lateinit var presenter: RegisterUserPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        val delayMs = DEFAULT_DELAY_MS
        // Ignores repeated taps until the delay has passed
        btnReady.setOnClickListener(object : View.OnClickListener {
            // This flag belongs to this one listener; it is reset by a Runnable posted on the
            // button after delayMs.
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    registerUser()
                    view.postDelayed(Runnable { notClicked = true }, delayMs)
                }
            }
        })
        Amplitude.getInstance().logEvent("Opened RegisterUser")
        // The activity is passed as the presenter's View, so results come back to goToCaptcha,
        // goToCodeConfirmation or showError.
        presenter = RegisterUserPresenter(
            this, Injection.provideSignUpInteractor(this),
            Injection.uiScheduler
        )
        presenter.start()
    }

    override fun onDestroy() {
        // Stopped before super.onDestroy, pairing the start call made in onCreate.
        presenter.stop()
        super.onDestroy()
    }

    override fun reloadAction() {
        // Retrying from the error state just shows the form again; the user must tap the button to
        // resend.
        switchToMain(true)
    }

    fun registerUser() {
        // This event is logged on every tap that gets through, even when validation then fails.
        Amplitude.getInstance().logEvent("RegisterUser: registered")
        // The && short-circuits, so if the name is blank the last name is not checked and its
        // error display is left as it was.
        if (!etName.isErrorEnabled(tilName)
            && !etLastName.isErrorEnabled(tilLastName)
        ) {
            DisplayUtils.hideSoftKeyboard(this)
            switchToLoad()
            presenter.register(
                intent.getStringExtra(EXTRA_URL_IN)!!,
                intent.getStringExtra(EXTRA_PHONE_NUMBER_IN)!!,
                etName.text.toString(),
                etLastName.text.toString(),
                etPosition.text.toString(),
                etSubdivision.text.toString(),
                intent.getBooleanExtra(EXTRA_POLICY_ACCEPTED, false)
            )
        }
    }

    override fun goToCaptcha(url: String) {
        // The result comes back through onActivityResult with REQUEST_CAPTCHA.
        startActivityForResult(
            CaptchaActivity.createIntent(this, url),
            REQUEST_CAPTCHA
        )
    }

    override fun goToCodeConfirmation(url: String, confirmId: String) {
        // Leaves the loading state first, so the form is showing if the user comes back from the
        // code screen.
        switchToMain()
        startActivity(
            AuthCodeActivity.createIntent(
                this, url, confirmId
            )
        )
    }

    // Shows the "required" error on the layout when the field is blank
    private fun EditText.isErrorEnabled(til: TextInputLayout): Boolean {
        // Whitespace-only input such as "   " counts as blank and is rejected.
        val isError = text.isBlank()
        if (isError) {
            til.error = getString(R.string.sign_up_fill_required)
            til.isErrorEnabled = true
        } else {
            til.isErrorEnabled = false
        }
        return isError
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code, including a cancel, returns to the form; registration is not resent
        // automatically.
        if (requestCode == REQUEST_CAPTCHA) {
            switchToMain(true)
        }
    }

    companion object {
        private const val EXTRA_URL_IN = "ru.brivavia.extra.URL_IN"
        private const val EXTRA_PHONE_NUMBER_IN = "ru.brivavia.extra.PHONE_NUMBER_IN"
        private const val EXTRA_POLICY_ACCEPTED = "ru.brivavia.extra.POLICY_ACCEPTED"

        const val REQUEST_CAPTCHA = 0

        /**
         * Without an explicit policyAccepted, false is stored, which the presenter then sends as
         * null.
         */
        fun createIntent(
            context: Context,
            url: String,
            phoneNumber: String,
            policyAccepted: Boolean = false
        ): Intent = Intent(
            context,
            RegisterUserActivity::class.java
        ).also {
            it.putExtra(
                EXTRA_URL_IN,
                url
            )
            it.putExtra(EXTRA_PHONE_NUMBER_IN, phoneNumber)
            it.putExtra(EXTRA_POLICY_ACCEPTED, policyAccepted)
        }
    }

}
