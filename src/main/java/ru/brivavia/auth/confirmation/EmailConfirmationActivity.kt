/*
 * Runs the screen where the user types the code sent to their email and confirms it. createIntent
 * supplies the url, hash and email extras, which are read lazily and passed with the typed code to
 * EmailConfirmationPresenter. A button press hides the keyboard, switches to the load state and
 * calls presenter.login. The presenter answers through its View callbacks: success opens
 * MainActivity, a captcha error opens CaptchaActivity, and other errors show a message in the
 * error state. The presenter is created and started in onCreate and stopped in onDestroy.
 */
package ru.brivavia.auth.confirmation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_email_confirmation.*

import ru.brivavia.auth.captcha.CaptchaActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.hideSoftKeyboard
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.kingdom.R

class EmailConfirmationActivity : BaseActivity(), LoadState, EmailConfirmationPresenter.View {
    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_HASH = "extra_hash"
        const val EXTRA_EMAIL = "extra_email"

        const val REQUEST_CAPTCHA = 0

        /**
         * All three extras must be set, because onLoginClick asserts each of them is non-null with
         * !!.
         */
        fun createIntent(context: Context, url: String, hash: String, email: String): Intent {
            return Intent(context, EmailConfirmationActivity::class.java)
                    .apply { putExtra(EXTRA_URL, url) }
                    .apply { putExtra(EXTRA_HASH, hash) }
                    .apply { putExtra(EXTRA_EMAIL, email) }
        }
    }

    override val mainView: View
        get() = vgContainer

    /**
     * Lazy reads run on first access, after the intent is available, and give null when an extra
     * is missing.
     */
    private val hash: String? by lazy { intent.getStringExtra(EXTRA_HASH) }
    private val url: String? by lazy { intent.getStringExtra(EXTRA_URL) }
    private val email: String? by lazy { intent.getStringExtra(EXTRA_EMAIL) }

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * Reload only returns to the main content and does not resend the login request.
     */
    override fun reloadAction(){
        switchToMain(true)
    }

    private lateinit var presenter: EmailConfirmationPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_confirmation)
        // Debounces the button: the first click runs onLoginClick and clears the flag, and later
        // clicks are ignored until the posted runnable sets it back after DEFAULT_DELAY_MS.
        btnEnter.setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    onLoginClick()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        Amplitude.getInstance().logEvent("Opened EmailConfirmationActivity")
        val provideEmailConfirmationUseCase = Injection.provideConfirmByEmail(this)
        val provideDownloadState = Injection.provideDownloadState(this)
        // The activity is passed as the presenter's View, so every presenter result comes back
        // through the overrides below.
        presenter = EmailConfirmationPresenter(this, provideEmailConfirmationUseCase, provideDownloadState)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    private fun onLoginClick() {
        Amplitude.getInstance().logEvent("EmailConfirmationActivity: clicked on login")
        hideSoftKeyboard()
        switchToLoad()
        // Spaces are removed from the typed code, so "12 34" is sent as "1234". A missing extra
        // throws a NullPointerException here.
        presenter.login(etCode.text.toString().replace(" ",""), hash!!, email!!, url!!)
    }

    override fun showMain(){
        switchToMain(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result from the captcha screen, including a cancel, returns to the main content so
        // the code can be submitted again.
        if(requestCode == REQUEST_CAPTCHA) showMain()
    }

    override fun goToCaptcha(url: String) {
        startActivityForResult(CaptchaActivity.createIntent(this, url),REQUEST_CAPTCHA)
    }

    override fun onLoginSuccess() {
        Amplitude.getInstance().logEvent("EmailConfirmationActivity: logged in")
        startActivity(MainActivity.createIntent(this))
        // Finishing takes this screen off the back stack once login succeeds.
        finish()
    }

    override fun showError(@StringRes messageRes: Int) = showError(getString(messageRes))

    override fun showError(message: String?) {
        // The message is set before switching to the error state. A null message leaves the text
        // empty.
        tvErrorMessage.text = message
        switchToError()
    }
}
