/*
 * Shows an agreement text, reveals the accept button only once the text fits on screen or has been
 * scrolled to its end, and hands acceptance to AgreementPresenter. onCreate reads the intent
 * extras, builds the presenter and starts it. The presenter then drives the loading, content and
 * error states through the LoadState methods, and calls back here to open the captcha,
 * registration or sign-up-existing screen. The canGoBack extra decides both the close icon and
 * what the back button does.
 */
package ru.brivavia.agreement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlin.LazyThreadSafetyMode

import kotlinx.android.synthetic.main.activity_agreement.*

import ru.kingdom.R
import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.loadVector
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection

class AgreementActivity : BaseActivity(), LoadState, AgreementPresenter.View {

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View get() = vgMain


    /**
     * Read once, on first use. It defaults to true when the extra is missing, so only an intent
     * built with canGoBack = false keeps the user on this screen.
     */
    private val canGoBack: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra(EXTRA_CAN_GO_BACK, true)
    }

    lateinit var presenter: AgreementPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_agreement)

        initCrossFadeAnimator()
        addLoadAndErrorViews(context = this)
        if (canGoBack) {
            toolbar?.setNavigationIcon(loadVector(R.drawable.ic_close, context = this).mutate())
        } else if (!canGoBack) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }

        var phoneNumber: String? = null
        var nextStepUrl: String? = null
        // Both extras must be present. If only one arrives, both values stay null and the
        // presenter takes the updated-agreement path instead of registration.
        if (intent.hasExtra(EXTRA_PHONE_NUMBER) && intent.hasExtra(EXTRA_NEXT_STEP_URL)) {
            phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER)
            nextStepUrl = intent.getStringExtra(EXTRA_NEXT_STEP_URL)
        }

        Amplitude.getInstance().logEvent("Opened Agreement")
        presenter = AgreementPresenter(this, Injection.provideGetAgreementText(this),
                Injection.provideAcceptUpdatedAgreement(this),
                Injection.provideAcceptRegistrationAgreement(this),
                Injection.uiScheduler, phoneNumber, nextStepUrl)
        setOnScrollListener()
        btnAccept.onClick {
            Amplitude.getInstance().logEvent("Agreement: accepted")
            presenter.acceptAgreement()
        }
        presenter.start()
    }

    private fun setOnScrollListener() {
        // The check only ever shows the button and never hides it again. Example: with scrollY 400
        // and a viewport height of 600, a text 1000 high reaches 1000 >= 1000 and the button
        // appears.
        svAgreement.viewTreeObserver.addOnScrollChangedListener {
            // Accept button appears once the text has been scrolled to its end
            if (svAgreement.scrollY + svAgreement.height >= tvAgreement.height) {
                btnAccept.visibility = View.VISIBLE
            }
        }
    }

    override fun goToCaptcha(url: String) {
        startActivityForResult(CaptchaActivity.createIntent(this, url), REQUEST_CAPTCHA)
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any captcha result, including a cancel, just switches back to the main content. The
            // registration acceptance is not re-sent.
            REQUEST_CAPTCHA -> switchToMain(true)
        }
    }

    override fun showAgreementText(title: String, content: String) {
        tvAgreementTitle.text = title
        tvAgreement.text = content
        // The height check is posted 50 ms later so that the new text has a chance to be measured.
        // Text short enough to need no scrolling never fires the scroll listener, so this check is
        // the only way its button becomes visible.
        tvAgreement.postDelayed({
            setAcceptButtonVisibility()
        }, 50)
    }

    private fun setAcceptButtonVisibility() {
        if (tvAgreement.height <= svAgreement.height) {
            btnAccept.visibility = View.VISIBLE
        }
    }

    override fun goToRegister(phoneNumber: String, url: String) {
        startActivity(RegisterUserActivity.createIntent(this, url = url, phoneNumber = phoneNumber, policyAccepted = true))
        // Finishing here means pressing back on the registration screen does not return to the
        // agreement.
        this.finish()
    }

    override fun goSignUpExisting(phoneNumber: String, url: String, policyAccepted: Boolean?) {
        // Opens phone login in sign-up-existing mode with true as the accepted flag, then finishes
        // this screen.
        startActivity(PhoneLoginActivity.createIntentForSignUpExisting(this, phoneNumber, true, url = url))
        this.finish()
    }

    override fun closeAgreement() {
        finish()
    }

    /**
     * Retrying from the error state reloads the text through the presenter, which shows the
     * loading state again.
     */
    override fun reloadAction() = presenter.getAgreementText()

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }


    override fun onBackPressed() {
        if (canGoBack) {
            super.onBackPressed()
        } else if (!canGoBack) {
            // When the user may not go back, the whole task moves to the background instead of
            // finishing. The agreement is therefore still shown when the app is reopened.
            moveTaskToBack(true)
        }
    }

    override fun onDestroy() {
        // Pairs with presenter.start() in onCreate. It runs before super.onDestroy().
        presenter.stop()
        super.onDestroy()
    }

    companion object {

        private const val EXTRA_PHONE_NUMBER = "ru.kingdom.extra.PHONE_NUMBER"
        private const val EXTRA_NEXT_STEP_URL = "ru.kingdom.extra.NEXT_STEP_URL"
        private const val EXTRA_CAN_GO_BACK = "ru.kingdom.extra.CAN_GO_BACK"

        /**
         * Matched in onActivityResult to recognise the return from CaptchaActivity.
         */
        const val REQUEST_CAPTCHA = 0

        /**
         * The phone number and URL are each stored only when non-null. onCreate uses them only if
         * both are present.
         */
        fun createIntent(context: Context, canGoBack: Boolean, phoneNumber: String? = null, url: String? = null) =
                Intent(context, AgreementActivity::class.java).apply {
                    putExtra(EXTRA_CAN_GO_BACK, canGoBack)
                    phoneNumber?.let {
                        putExtra(EXTRA_PHONE_NUMBER, it)
                    }
                    url?.let {
                        putExtra(EXTRA_NEXT_STEP_URL, it)
                    }
                }
    }
}
