/*
 * Runs the email-and-password login screen and passes the entered network address, login and
 * password to EmailLoginPresenter. The presenter reports back through the View methods here: they
 * swap the container between its main, "load" and "error" states, prefill the fields, or open the
 * captcha, email confirmation, phone login or main screen. onCreate must build the views and the
 * animator states before presenter.start(), and onDestroy stops the presenter. Whether the network
 * address field is shown, and where the address comes from, depends on NetworkSettings for the
 * current package name.
 */
package ru.brivavia.auth.email

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude
import com.google.android.material.textfield.TextInputLayout

import kotlinx.android.synthetic.main.activity_email_login.*

import org.jetbrains.anko.browse

import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.auth.confirmation.EmailConfirmationActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.restore.RestorePasswordActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.hideSoftKeyboard
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.createDefaultErrorView
import ru.brivavia.base.states.createDefaultLoadView
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.kingdom.R

import timber.log.Timber

class EmailLoginActivity : BaseActivity(), LoadState, EmailLoginPresenter.View {

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private lateinit var presenter: EmailLoginPresenter

    /**
     * Read lazily from the launching intent. It is null when the screen was opened with
     * createIntent, because only forConfirmPhone puts this extra. The value goes to both the
     * feedback screen and presenter.login.
     */
    private val phone by lazy {
        intent.getStringExtra(EXTRA_PHONE_NUMBER)
    }

    /**
     * The positive button calls presenter.switchSeen() before dismissing the dialog, so the
     * presenter learns that the notice was acknowledged.
     */
    override fun showEmailText() {
        AlertDialog.Builder(this)
                .setTitle(R.string.email_login_official_email_notice_title)
                .setMessage(R.string.email_login_official_email_notice)
                .setPositiveButton(R.string.email_login_official_email_notice_button) { dialog, _ ->
                    presenter.switchSeen()
                    dialog.dismiss()
                }
                .show()
    }

    override fun onLoginSuccess() {
        Amplitude.getInstance().logEvent("EmailLogin: logged in")
        startActivity(MainActivity.createIntent(this))
        // Finishing here takes the login screen off the back stack, so pressing back from the main
        // screen does not return to it.
        finish()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showNetError() {
        showError(getString(R.string.email_login_net_error))
    }

    override fun showError(@StringRes messageRes: Int) {
        showError(getString(messageRes))
    }

    override fun goToCaptcha(url: String) {
        // The result returns in onActivityResult under REQUEST_CAPTCHA.
        startActivityForResult(CaptchaActivity.createIntent(this, url), REQUEST_CAPTCHA)
    }

    override fun showMain() {
        switchToMain(true)
    }

    override fun reloadAction() {
        switchToMain(true)
    }

    override fun onLoginDataLoaded(network: String, login: String) {
        val correctAddress = getCorrectNetworkAddress(network)

        setTextWithoutHintAnimation(correctAddress, etNetAddress, tilNetAddress)
        setTextWithoutHintAnimation(login, etLogin, tilLogin)

        // Focus goes to the first empty field that is visible. The test uses the raw network
        // value, not the corrected one, and skips the address field when it is GONE.
        if (network.isEmpty() && etNetAddress.isNotHidden()) {
            etNetAddress.requestFocus()
        } else if (login.isEmpty()) {
            etLogin.requestFocus()
        } else {
            etPassword.requestFocus()
        }
    }

    override fun goToEmailConfirmation(url: String, hash: String, email: String) {
        // The main state is restored before the next screen opens, so the form is not stuck on the
        // loading view when the user comes back.
        switchToMain()
        startActivity(EmailConfirmationActivity.createIntent(this, url, hash, email))
    }

    override fun goToPhoneLogin() {
        switchToMain()
        startActivity(PhoneLoginActivity.createIntentFor2Auth(this))
    }

    override val mainView: View get() = vgContainer

    override fun hideHelp() {
        btnFeedback.visibility = View.GONE
    }

    override fun hideForgetPassword() {
        btnForget.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_email_login)
        termsOfUseUrl = getString(R.string.terms_of_use_url)

        // The field starts with the scheme already typed and selected, so that typing replaces it.
        setTextWithoutHintAnimation(DEFAULT_ADDRESS_SCHEME, etNetAddress, tilNetAddress)
        etNetAddress?.selectAll()

        btnEnter.onClick { onLoginClick() }
        btnTermsOfUse.onClick {
            if (!browse(termsOfUseUrl, newTask = false)) showBrowserNotExistsAlert()
        }
        btnFeedback.onClick { startActivity(FeedbackActivity.createIntent(this, phone)) }
        btnForget.onClick {
            val intent = RestorePasswordActivity.withAuthData(
                this,
                getAddress(),
                etLogin.text.toString()
            )
            startActivity(intent)
        }

        // The address field is shown only for packages that NetworkSettings marks as having a
        // network field. Otherwise getAddress uses the base core URL.
        if (NetworkSettings.Connection.withNetworkField(packageName)) {
            tilNetAddress.visibility = View.VISIBLE
        } else if (!NetworkSettings.Connection.withNetworkField(packageName)) {
            tilNetAddress.visibility = View.GONE
        }

        // This runs before the addState calls below, which use viewCrossFadeAnimator.
        initCrossFadeAnimator()

        val defaultLoadView = createDefaultLoadView(this)
        viewCrossFadeAnimator.addState("load", defaultLoadView)

        val defaultErrorView = createDefaultErrorView(this, R.string.data_loading_back)
        viewCrossFadeAnimator.addState("error", defaultErrorView)

        Amplitude.getInstance().logEvent("Opened EmailLogin")
        presenter = EmailLoginPresenter(
            this,
            Injection.provideLoginByEmail(this),
            Injection.provideDownloadState(this),
            Injection.provideContinueHomeCodeLogin(this),
            Injection.provideGetUserLoginData(this),
            Injection.provideSaveUserLoginData(this),
            Injection.uiScheduler
        )
        // The presenter starts only after every view and state is ready, because its callbacks,
        // such as onLoginDataLoaded, write to those views.
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    private fun onLoginClick() {
        Amplitude.getInstance().logEvent("EmailLogin: clicked on login")
        val filledNetAddress =
            if (NetworkSettings.Connection.withNetworkField(packageName)) !isErrorEnabled(
                etNetAddress,
                tilNetAddress
            ) else true
        // The && checks stop at the first blank field. If the address is blank, the login and
        // password fields keep their old error markers until the next click.
        if (filledNetAddress
            && !isErrorEnabled(etLogin, tilLogin)
            && !isErrorEnabled(etPassword, tilPassword)
        ) {
            hideSoftKeyboard()
            // The loading state stays until the presenter calls showMain, showError,
            // onLoginSuccess or a navigation method.
            switchToLoad()
            Timber.i("Address: ${getAddress()}")
            presenter.login(
                network = getAddress(),
                login = etLogin.text.toString(),
                password = etPassword.text.toString(),
                phone = phone
            )
        }
    }

    // Marks the field as required when it is blank; a missing field counts as filled
    private fun isErrorEnabled(
        editText: EditText?,
        textInputLayout: TextInputLayout?
    ): Boolean {
        // If the field is absent, it counts as filled, so it never blocks login.
        if (editText == null) return false
        val isBlank = editText.text?.isBlank()!!
        return if (isBlank) {
            // A blank field, including one with only whitespace, gets the required-field error. A
            // filled field has its error cleared, so errors update on every login attempt.
            textInputLayout?.error = getString(R.string.email_login_fill_required)
            textInputLayout?.isErrorEnabled = true
            true
        } else {
            textInputLayout?.isErrorEnabled = false
            false
        }
    }

    internal fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
                .setMessage(R.string.browser_not_exist)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    private fun setTextWithoutHintAnimation(text: String, editText: EditText?, textInputLayout: TextInputLayout?) {
        // Hint animation is turned off around setText, so the floating hint jumps straight to its
        // raised position instead of animating when the text is filled in by code.
        textInputLayout?.isHintAnimationEnabled = false
        editText?.setText(text)
        textInputLayout?.isHintAnimationEnabled = true
    }

    private fun View.isNotHidden(): Boolean {
        return visibility != View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Whatever the result code, even a cancel, the form returns to its main state and the user
        // has to press login again.
        if (requestCode == REQUEST_CAPTCHA) {
            switchToMain(true)
        }
    }

    internal fun getAddress(): String {
        // With a network field, the typed text is corrected to https. Without one, the entered
        // address is ignored and the package's base core URL is used.
        return when (NetworkSettings.Connection.withNetworkField(packageName)) {
            true -> getCorrectNetworkAddress(
                etNetAddress?.text.toString()
            )
            false -> NetworkSettings.Connection.getBaseCoreUrl(
                packageName
            )
        }
    }

    // Forces the https scheme on the entered address
    private fun getCorrectNetworkAddress(netAddress: String): String {
        var correctAddress = netAddress
        if (!netAddress.contains(DEFAULT_ADDRESS_SCHEME)) {
            correctAddress = if (netAddress.contains(UNSAFE_ADDRESS_SCHEME)) {
                correctAddress.replace(UNSAFE_ADDRESS_SCHEME, DEFAULT_ADDRESS_SCHEME)
            } else {
                "$DEFAULT_ADDRESS_SCHEME$correctAddress"
            }
        }
        return correctAddress
    }

    /**
     * Assigned in onCreate, so it is set before any click handler reads it.
     */
    internal lateinit var termsOfUseUrl: String

    companion object {

        /**
         * The request code that ties the captcha result in onActivityResult to goToCaptcha.
         */
        private const val REQUEST_CAPTCHA = 0

        private const val DEFAULT_ADDRESS_SCHEME = "https://"
        private const val UNSAFE_ADDRESS_SCHEME = "http://"
        private const val EXTRA_PHONE_NUMBER = "ru.brivavia.extra.PHONE_NUMBER"

        fun createIntent(context: Context): Intent {
            return Intent(context, EmailLoginActivity::class.java)
        }

        /**
         * Same target as createIntent, but it also carries the phone number that the phone
         * property reads back.
         */
        fun forConfirmPhone(context: Context, phone: String): Intent {
            val intent = Intent(context, EmailLoginActivity::class.java)
            intent.putExtra(EXTRA_PHONE_NUMBER, phone)
            return intent
        }
    }

}
