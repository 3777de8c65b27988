/*
 * Runs the SMS-code entry screen. It reads its mode from the intent extras set by one of the four
 * factory functions, builds an AuthCodePresenter in onCreate and sends the Enter button to one of
 * three presenter calls. The presenter answers through the View callbacks, which either switch the
 * LoadState cross-fade between load, error and main content or start the next screen. In
 * phone-only confirmation mode the screen shows loading at once and asks the presenter to
 * startCompletePhone before any code is typed, and reloadAction repeats that request.
 */
package ru.brivavia.auth.phone.code

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_auth_code.*

import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.fail.FailActivity
import ru.brivavia.auth.snils.register.password.PasswordInputActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.getDp
import ru.brivavia.base.extensions.hideSoftKeyboard
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.network.response.auth.PasswordSettings
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.onboarding.OnboardingPresenter
import ru.kingdom.R

class AuthCodeActivity : BaseActivity(), LoadState, AuthCodePresenter.View {

    /**
     * Extra keys and the captcha request code; the SNILS flag is tested only by hasExtra, so its
     * boolean value is never read.
     */
    companion object {
        private const val EXTRA_LOGIN_URL = "ru.brivavia.extra.LOGIN_URL"
        private const val EXTRA_CONFIRMATION_ID = "ru.brivavia.extra.CONFIRMATION_ID"
        private const val EXTRA_PHONE = "ru.brivavia.extra.PHONE"
        private const val REQUEST_CAPTCHA = 0
        private const val EXTRA_IS_SNILS = "EXTRA_IS_SNILS"
        private const val EXTRA_LOGIN = "EXTRA_LOGIN"

        fun createIntent(context: Context, loginUrl: String, confirmationId: String): Intent {
            return Intent(context, AuthCodeActivity::class.java)
                    .putExtra(EXTRA_LOGIN_URL, loginUrl)
                    .putExtra(EXTRA_CONFIRMATION_ID, confirmationId)
        }

        fun confirmPhone(context: Context, phone: String): Intent {
            return Intent(context, AuthCodeActivity::class.java)
                    .putExtra(EXTRA_PHONE, phone)
        }

        /**
         * Puts no extras, so phone is null, isOnlyConfirm is false and no confirmationId is handed
         * to the presenter.
         */
        fun confirm2Auth(context: Context): Intent {
            return Intent(context, AuthCodeActivity::class.java)
        }

        /**
         * The EXTRA_IS_SNILS flag makes onEnterClick take the SNILS branch before the other
         * checks, using the loginUrl and login stored here.
         */
        fun confirmSnils(context: Context, loginUrl: String, confirmationId: String, login: String): Intent {
            return Intent(context, AuthCodeActivity::class.java)
                    .putExtra(EXTRA_LOGIN_URL, loginUrl)
                    .putExtra(EXTRA_CONFIRMATION_ID, confirmationId)
                    .putExtra(EXTRA_IS_SNILS, true)
                    .putExtra(EXTRA_LOGIN, login)
        }
    }

    /**
     * Required by LoadState; being lateinit, they must be assigned before showError or any state
     * switch runs.
     */
    override lateinit var tvErrorMessage: TextView
    lateinit var presenter: AuthCodePresenter
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * The vgContainer view from the layout is what LoadState treats as the main content.
     */
    override val mainView: View
        get() = vgContainer
    /**
     * Lazy, so the intent is read only on first use; it is null for every factory except
     * confirmPhone.
     */
    private val phone: String? by lazy { intent.getStringExtra(EXTRA_PHONE) }

    // A phone passed in the intent means only confirming it, not logging in
    private fun isOnlyConfirm(): Boolean = !phone.isNullOrEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_code)

        initCrossFadeAnimator()

        addLoadAndErrorViews(this)

        // Debounce: the flag drops further clicks until DEFAULT_DELAY_MS after an accepted one,
        // and each listener keeps its own flag, so the two buttons are throttled separately.
        btnEnter.setOnClickListener(object : View.OnClickListener {

            private var notClicked: Boolean = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    onEnterClick()
                    view.postDelayed({
                        notClicked = true
                    }, DEFAULT_DELAY_MS)
                }
            }
        })

        btnFeedback.setOnClickListener(object : View.OnClickListener {

            private var notClicked: Boolean = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.clickedOnProblem()
                    view.postDelayed({
                        notClicked = true
                    }, DEFAULT_DELAY_MS)
                }
            }
        })

        Amplitude.getInstance().logEvent("Opened AuthCode")

        // The presenter must exist before confirmationId and startCompletePhone below and before
        // any click handler can run.
        val authCodeInteractor = Injection.provideAuthCodeInteractor(this)
        val downloadState = Injection.provideDownloadState(this)
        val startConfirmPhone = Injection.provideStartConfirmPhone(this)
        val completeConfirmPhone = Injection.provideCompleteConfirmPhone(this)
        val confirmSnilsRegistration = Injection.provideConfirmSnilsRegistration(this)
        val uiScheduler = Injection.uiScheduler
        presenter = AuthCodePresenter(
                this, 
                authCodeInteractor,
                downloadState, 
                startConfirmPhone, 
                completeConfirmPhone, 
                confirmSnilsRegistration,
                uiScheduler)
        // Set only when present, so the presenter keeps its own value for the phone-only and
        // no-extras launches.
        if (intent.hasExtra(EXTRA_CONFIRMATION_ID)) {
            presenter.confirmationId = intent.getStringExtra(EXTRA_CONFIRMATION_ID)
        }
        // Shows loading and starts the request without user input; the screen stays in load state
        // until the presenter calls back.
        if(isOnlyConfirm()) {
            switchToLoad()
            presenter.startCompletePhone(phone!!)
        }
    }

    override fun goToEmailLogin() {
        startActivity(EmailLoginActivity.createIntent(this))
    }

    override fun openExplanation() {
        startActivity(FailActivity.createIntentFromSms(this))
    }

    override fun openFeedback() {
        startActivity(FeedbackActivity.createIntent(this, phone))
    }

    /**
     * Showing the error also lifts the Enter button: its top margin is 109.5dp with the error and
     * 142dp without, a 32.5dp difference.
     */
    override fun enableCodeError(enable: Boolean) {
        val params = btnEnter.layoutParams as LinearLayout.LayoutParams
        if (enable) {
            tilAuthCode.error = getString(R.string.auth_code_incorrect_code)
            tilAuthCode.isErrorEnabled = true
            btnEnter.setText(R.string.auth_code_send_again)
            params.topMargin = getDp(109.5f)
        } else {
            tilAuthCode.isErrorEnabled = false
            tilAuthCode.error = null
            params.topMargin = getDp(142f)
        }
        // The margin was changed on the existing params object, so the parent's layout is
        // requested for it to take effect.
        btnEnter.parent.requestLayout()
    }

    /**
     * Branch order matters: a SNILS launch also has a login URL and confirmation id, so its flag
     * is checked first. For example, a confirmSnils intent calls snilsCompleteConfirmPhone even
     * though phone is null. Loading is shown before any request.
     */
    fun onEnterClick() {
        Amplitude.getInstance().logEvent("AuthCode: clicked on enter")
        hideSoftKeyboard()

        switchToLoad()
        val code = etAuthCode.text.toString()

        if (intent.hasExtra(EXTRA_IS_SNILS)) {
            val loginUrl = intent.getStringExtra(EXTRA_LOGIN_URL)!!
            val login = intent.getStringExtra(EXTRA_LOGIN)!!
            presenter.snilsCompleteConfirmPhone(loginUrl, code, login)
            return
        }

        if (isOnlyConfirm()) {
            presenter.ordinaryCompleteConfirmPhone(code)
        } else {
            val loginUrl = intent.getStringExtra(EXTRA_LOGIN_URL)!!
            val confirmationId = intent.getStringExtra(EXTRA_CONFIRMATION_ID)!!
            presenter.loginBySmsCode(loginUrl, confirmationId, code)
        }
    }

    /**
     * Not cancelable, so only OK closes the dialog, and OK also finishes this screen.
     */
    override fun processStartConfirmPhoneError() {
        AlertDialog.Builder(this).setMessage(R.string.auth_code_alert_code_enter_blocked)
                .setPositiveButton(android.R.string.ok){ _, _ -> finish() }
                .setCancelable(false).show()
    }

    /**
     * Opens MainActivity when OnboardingPresenter.checkIfNoFeatures() is true, otherwise
     * onboarding; this activity is not finished here.
     */
    override fun onLoginFinished() {
        Amplitude.getInstance().logEvent("AuthCode: logged in")

        if(OnboardingPresenter.checkIfNoFeatures()) {
            startActivity(MainActivity.createIntent(this))
        } else {
            startActivity(OnboardingActivity.createIntent(this))
        }
    }

    /**
     * Retry from the error view: phone-only mode repeats the initial request, while other modes
     * only return to the input form.
     */
    override fun reloadAction() {
        val onlyConfirm = isOnlyConfirm()
        if (onlyConfirm) {
            switchToLoad()
            presenter.startCompletePhone(phone!!)
        } else if (!onlyConfirm) {
            switchToMain(true)
        }
    }

    override fun showContent() {
        switchToMain(true)
    }

    /**
     * The result is handled in onActivityResult under REQUEST_CAPTCHA.
     */
    override fun goToCaptcha(url: String) {
        startActivityForResult(CaptchaActivity.createIntent(this, url), REQUEST_CAPTCHA)
    }

    /**
     * Finishing removes the code screen, so Back from password input does not return here.
     */
    override fun onSnilsConfirmedPhone(url: String, hash: String, login: String, passwordSettings: PasswordSettings) {
        startActivity(PasswordInputActivity.createIntent(this, url, hash, login, passwordSettings))
        finish()
    }

    /**
     * Any captcha result, including cancel, returns to the form without resending, so the user
     * must press Enter again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_CAPTCHA) {
            switchToMain(true)
        }
    }

    /**
     * Hands the same phone to the email screen in its confirm-phone mode; this activity stays on
     * the back stack.
     */
    override fun onConfirmedPhone() {
        Amplitude.getInstance().logEvent("AuthCode: confirmed phone")
        startActivity(EmailLoginActivity.forConfirmPhone(this, phone!!))
    }

    /**
     * The message may be null, which leaves the error text empty before the error view is shown.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

}
