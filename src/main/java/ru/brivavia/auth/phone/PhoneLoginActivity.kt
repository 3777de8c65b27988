/*
 * Phone-number login screen that acts as the view for PhoneLoginPresenter. It collects a masked
 * phone number and hands it to the presenter. The presenter answers through the View callbacks,
 * which open the code, registration, company, captcha, policy or explanation screens, or show an
 * error. Loading, error and form states are switched through the LoadState members. The mutable
 * countryCode is shared by the input mask, the send-button check and the country picker result.
 * The presenter is built in onCreate before start or signupExisting is called, and is stopped in
 * onDestroy.
 */
package ru.brivavia.auth.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amplitude.api.Amplitude
import com.redmadrobot.inputmask.MaskedTextChangedListener
import kotlinx.android.synthetic.main.activity_phone_login.*
import org.jetbrains.anko.browse
import org.jetbrains.anko.textChangedListener
import ru.brivavia.MainApp
import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.fail.FailActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.phone.companies.SelectCompanyActivity
import ru.brivavia.auth.phone.countries.CountriesCodesActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.hideSoftKeyboard
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.extensions.textWithSelection
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.kingdom.R
import timber.log.Timber

class PhoneLoginActivity : BaseActivity(), LoadState, PhoneLoginPresenter.View {

    companion object {
        /**
         * Send is enabled when the text length exceeds countryCode length plus this value. With
         * "+7", the masked text "+7 9" has length 4, which is greater than 3, so the first digit
         * typed after the mask's space enables it.
         */
        private const val MIN_DIGITS_TO_SEND_ENABLE = 1
        private const val EXTRA_2AUTH = "extra.2AUTH"
        private const val EXTRA_SIGN_UP_EXISTING = "ru.kingdom.extra.SIGN_UP_EXISTING"
        private const val EXTRA_PHONE_NUMBER = "ru.kingdom.extra.PHONE_NUMBER"
        private const val EXTRA_POLICY_ACCEPTED = "ru.kingdom.extra.POLICY_ACCEPTED"
        private const val EXTRA_NET_ADDRESS = "ru.kingdom.extra.NET_ADDRESS"
        /**
         * The request codes tell onActivityResult which screen returned a result.
         */
        private const val REQUEST_CAPTCHA = 0
        private const val REQUEST_COUNTRIES = 111
        fun createIntent(context: Context) = Intent(context, PhoneLoginActivity::class.java)

        fun createIntentFor2Auth(context: Context) =
            Intent(context, PhoneLoginActivity::class.java).apply { putExtra(EXTRA_2AUTH, true) }

        /**
         * onCreate reads the phone and address with !!, so both must be present. A missing policy
         * flag is read as false.
         */
        fun createIntentForSignUpExisting(
            context: Context,
            phoneNumber: String,
            acceptedPolicy: Boolean?,
            url: String
        ): Intent {
            return Intent(context, PhoneLoginActivity::class.java).apply {
                putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
                putExtra(EXTRA_POLICY_ACCEPTED, acceptedPolicy)
                putExtra(EXTRA_SIGN_UP_EXISTING, true)
                putExtra(EXTRA_NET_ADDRESS, url)
            }
        }
    }

    /**
     * The form container that the state switching shows and hides.
     */
    override val mainView: View get() = vgContainer
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    /**
     * This prefix starts as "+7" and is replaced by the country picker. It is embedded in the mask
     * pattern and is the baseline length for enabling send.
     */
    @Deprecated("move to presenter or useCase")
    var countryCode = "+7"
    private lateinit var presenter: PhoneLoginPresenter
    /**
     * The listener is kept so it can be removed before a new mask is attached. Otherwise two masks
     * would format the same field.
     */
    private var phoneMaskListener: MaskedTextChangedListener? = null
    lateinit var termsOfUseUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_login)
        termsOfUseUrl = getString(R.string.terms_of_use_url)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Timber.i("ActionBar is null: ${supportActionBar == null}")
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        setOnClickListeners()

        Amplitude.getInstance().logEvent("Opened PhoneLogin")
        presenter = PhoneLoginPresenter(
            this,
            Injection.providePhoneLoginInteractor(this),
            Injection.provideSignupExistingUser(this),
            Injection.provideNetworkSettings(this),
            Injection.uiScheduler
        )
        // The mask is attached before the prefix is prefilled, so the prefilled text passes
        // through it. Hint animation is off only while the prefix is set.
        updatePhoneTextListener()
        tilPhone.isHintAnimationEnabled = false
        etPhone.textWithSelection = countryCode
        tilPhone.isHintAnimationEnabled = true

        // Only the presence of the extra is checked, not its value.
        if (intent.hasExtra(EXTRA_2AUTH))
            btnEmailLogin.visibility = View.GONE

        // The existing-user sign-up path shows loading at once and calls signupExisting instead of
        // start.
        if (intent.getBooleanExtra(EXTRA_SIGN_UP_EXISTING, false)) {
            switchToLoad(true)
            val phone = intent.getStringExtra(EXTRA_PHONE_NUMBER)!!
            val netAddress = intent.getStringExtra(EXTRA_NET_ADDRESS)!!
            val policyAccepted = intent.getBooleanExtra(EXTRA_POLICY_ACCEPTED, false)
            presenter.signupExisting(phone, netAddress, policyAccepted)
        } else
            presenter.start()

        // The support button is shown only when MainApp.isKingdom() is true.
        val kingdom = MainApp.isKingdom()
        if (kingdom) {
            btnSupport.visibility = View.VISIBLE
        } else if (!kingdom) btnSupport.visibility = View.GONE
    }

    override fun openExplanation() {
        startActivity(FailActivity.createIntentFromAuth(this))
    }

    override fun showInteractionNoticePopup() {
        AlertDialog.Builder(this)
            .setTitle(R.string.phone_login_interaction_notice_popup_title)
            .setMessage(R.string.phone_login_interaction_notice_popup_text)
            .setPositiveButton(R.string.phone_login_interaction_notice_popup_button) { d, _ -> d.dismiss() }
            .show()
    }

    private fun setOnClickListeners() {
        btnSendCode.onClick { sendCodeClick() }
        // The picked country comes back in onActivityResult under REQUEST_COUNTRIES.
        etCountry.onClick {
            startActivityForResult(CountriesCodesActivity.createIntent(this), REQUEST_COUNTRIES)
        }
        // Send is enabled once the phone holds more than the country code prefix
        etPhone.textChangedListener {
            onTextChanged { s, _, _, _ ->
                s?.apply { btnSendCode.isEnabled = length > countryCode.length + MIN_DIGITS_TO_SEND_ENABLE }
            }
        }
        btnEmailLogin.onClick {
            Amplitude.getInstance().logEvent("PhoneLogin: clicked on email login")
            startActivity(EmailLoginActivity.createIntent(this))
        }

        btnTermsOfUse.onClick {
            Amplitude.getInstance().logEvent("PhoneLogin: clicked on terms of use")
            // Anko's browse returns false when no activity could open the link, and in that case
            // the alert is shown.
            if (!browse(termsOfUseUrl)) showBrowserNotExistsAlert()
        }

        btnSupport.onClick { openExplanation() }
        btnFeedback.onClick { openFeedback() }
    }

    override fun openFeedback() {
        startActivity(FeedbackActivity.createIntent(this))
    }

    override fun openProblemExplanation() {
        startActivity(FailActivity.createIntentFromSms(this))
    }

    fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
            .setMessage(R.string.browser_not_exist)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Only the feedback button is hidden; the support button keeps its visibility.
     */
    override fun hideHelp() {
        btnFeedback.visibility = View.GONE
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity is torn down.
        presenter.stop()
        super.onDestroy()
    }

    /**
     * The raw field text goes to the presenter, including the country prefix and the mask's
     * spaces. The loading state stays until a presenter callback switches it back.
     */
    fun sendCodeClick() {
        Amplitude.getInstance().logEvent("PhoneLogin: clicked on send code")
        hideSoftKeyboard()
        switchToLoad()
        presenter.login(etPhone.text.toString())
    }

    /**
     * The pattern is the literal country code followed by digit groups 3-3-2-2. With "+7", the
     * digits 9123456789 display as "+7 912 345 67 89".
     */
    private fun updatePhoneTextListener() {
        phoneMaskListener?.also { etPhone.removeTextChangedListener(it) }
        phoneMaskListener = MaskedTextChangedListener(
            "$countryCode [000] [000] [00] [00]",
            false,
            etPhone,
            null,
            null
        )
        etPhone.addTextChangedListener(phoneMaskListener)
    }

    /**
     * Retrying from the error state just returns to the form.
     */
    override fun reloadAction() = switchToMain(true)

    override fun goToCaptcha(url: String) {
        startActivityForResult(CaptchaActivity.createIntent(this, url), REQUEST_CAPTCHA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A captcha return restores the form whatever the result code, because this runs before
        // the RESULT_OK check. The country result is handled only on RESULT_OK.
        if (requestCode == REQUEST_CAPTCHA) switchToMain(true)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_COUNTRIES -> {
                val selectedCode = CountriesCodesActivity.unpackCountryCode(data)
                val selectedCountry = CountriesCodesActivity.unpackCountryName(data)
                // A null code keeps the previous prefix.
                selectedCode?.also { countryCode = it }
                // The mask is rebuilt after countryCode changes because its pattern embeds the
                // code.
                updatePhoneTextListener()
                etCountry.setText(selectedCountry)
                etPhone.textWithSelection = selectedCode
            }
        }
    }

    /**
     * The form is restored before the dialog so that the form, not the spinner, sits behind it.
     */
    override fun showNotRegisteredText() {
        switchToMain()
        AlertDialog.Builder(this)
            .setTitle(R.string.phone_login_not_registered_title)
            .setMessage(R.string.phone_login_not_registered)
            .setPositiveButton(R.string.phone_login_not_registered_button) { d, _ -> d.cancel() }
            .show()
    }

    /**
     * Each navigation callback runs switchToMain in also, before startActivity. Coming back to
     * this screen then shows the form, not the loading state.
     */
    override fun goToCodeConfirmation(url: String, confirmId: String) = startActivity(
        AuthCodeActivity.createIntent(
            this,
            url,
            confirmId
        ).also { switchToMain() }
    )

    override fun goToRegister(phoneNumber: String, url: String) = startActivity(
        RegisterUserActivity.createIntent(
            this,
            url,
            phoneNumber
        ).also { switchToMain() }
    )

    /**
     * Opens the code screen's phone-confirmation intent for this number.
     */
    override fun goToCreateCompany(phoneNumber: String, url: String) =
        startActivity(AuthCodeActivity.confirmPhone(this, phoneNumber).also { switchToMain() })

    override fun goToChooseCompany(phoneNumber: String) = startActivity(
        SelectCompanyActivity.createIntent(this, phoneNumber)
            .also { switchToMain() }
    )

    /**
     * The message is set before switching so the error view shows it. A null message leaves the
     * text empty.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun goToAcceptPolicy(phoneNumber: String, url: String) =
        startActivity(AgreementActivity.createIntent(this, true, phoneNumber, url).also { switchToMain() })
}
