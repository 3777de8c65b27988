/*
 * Runs a login screen where the user types a SNILS and a password and hands them to
 * SnilsLoginPresenter, which calls back through SnilsLoginPresenter.View. Those callbacks switch
 * the screen between load, error and main states using the LoadState switch calls on the views
 * prepared in onCreate. The presenter is built and started at the end of onCreate, and stopped in
 * onDestroy. The other buttons only open other screens or the terms page, and every button shares
 * one guard against rapid repeat taps.
 */
package ru.brivavia.auth.snils.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_snils_login.*

import org.jetbrains.anko.browse

import ru.brivavia.about.AboutActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.snils.register.snils.SnilsInputActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.kingdom.R

class SnilsLoginActivity : BaseActivity(), LoadState, SnilsLoginPresenter.View {

    /**
     * Set at the end of onCreate; onLoginClick and onDestroy both use it, so neither may run
     * before onCreate has built it.
     */
    private lateinit var presenter: SnilsLoginPresenter

    /**
     * Not assigned in this class, yet displayError writes to it, so it must be set by the setup
     * calls in onCreate before any error is shown.
     */
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * The login form container, which the switchToMain, switchToLoad and switchToError calls trade
     * places with.
     */
    override val mainView: View get() = vgContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snils_login)

        // The animator and the load and error views are prepared before the presenter exists, so
        // any state switch it requests has views to act on.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        Amplitude.getInstance().logEvent("Opened SnilsLoginActivity")

        setListeners()
        presenter = SnilsLoginPresenter(
            this, Injection.provideLoginBySnilsPassword(this), Injection.provideDownloadState(this)
        )
        presenter.start()
    }

    /**
     * Each listener owns its own notClicked flag, so a tap on one button does not block the
     * others.
     */
    fun setListeners() {
        btnEnter.setOnClickListener(object : View.OnClickListener {

            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            // Example: two taps a few milliseconds apart on Enter give one login call, because the
            // second tap finds notClicked false until DEFAULT_DELAY_MS has passed and the posted
            // reset runs.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    onLoginClick()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        tvForgotPassword.setOnClickListener(object : View.OnClickListener {

            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    val intent = SnilsInputActivity.createIntentForPasswordReset(this@SnilsLoginActivity)
                    startActivity(intent)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        btnRegister.setOnClickListener(object : View.OnClickListener {

            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    val intent = SnilsInputActivity.createIntent(this@SnilsLoginActivity)
                    startActivity(intent)
                    // Register and phone login finish this screen so it leaves the back stack,
                    // while forgot password and feedback keep it so Back returns here.
                    finish()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        btnPhoneLogin.setOnClickListener(object : View.OnClickListener {

            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    val intent = PhoneLoginActivity.createIntent(this@SnilsLoginActivity)
                    startActivity(intent)
                    finish()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        btnFeedback.setOnClickListener(object : View.OnClickListener {

            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(FeedbackActivity.createIntent(this@SnilsLoginActivity))
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        btnTermsOfUse.setOnClickListener(object : View.OnClickListener {

            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false

                    Amplitude.getInstance().logEvent("SnilsLoginActivity: clicked on terms of use")

                    // browse returns false when no app can open the link, and only then is the
                    // alert shown.
                    if (!browse(AboutActivity.TERMS_OF_USE)) {
                        showBrowserNotExistsAlert()
                    }

                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
    }

    private fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
            .setMessage(R.string.browser_not_exist)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Shows the form again before leaving, so the loading view is not left on screen;
     * goToMainScreen then opens MainActivity and finishes this one.
     */
    override fun onLoginSuccess() {
        switchToMain(animate = true)
        goToMainScreen()
    }

    override fun displayError(text: String) {
        tvErrorMessage.text = text
        switchToError(animate = true)
    }

    private fun onLoginClick() {
        // Keeps digits only, so an input of "123-456-789 00" becomes "12345678900"; the password
        // is sent exactly as typed.
        val login = presenter.clearSnils(etLogin.text.toString())
        val password = etPassword.text.toString()
        presenter.login(login, password)
    }

    /**
     * Dismisses the error state and returns to the form without retrying the login.
     */
    override fun reloadAction() {
        switchToMain(animate = true)
    }

    override fun goToMainScreen() {
        startActivity(MainActivity.createIntent(this))
        finish()
    }

    override fun showLoading() {
        switchToLoad(animate = true)
    }

    override fun showMain() {
        switchToMain(animate = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the presenter.start call made in onCreate.
        presenter.stop()
    }

    companion object {
        fun createIntent(context: Context) =
            Intent(context, SnilsLoginActivity::class.java)
    }
}
