/*
 * Screen where the user types a SNILS number and goes on to phone entry, or opens login, feedback,
 * or the terms of use in a browser. onCreate inflates the layout, adds the load and error views,
 * logs an Amplitude event, wires the buttons, and then creates and starts the presenter. The
 * presenter strips the typed text to digits before it is passed on, and it is stopped in
 * onDestroy. Each button guards against repeat taps with its own flag, which re-arms after a
 * delay.
 */
package ru.brivavia.auth.snils.register.snils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_snils_input.*

import org.jetbrains.anko.browse

import ru.brivavia.about.AboutActivity
import ru.brivavia.auth.snils.login.SnilsLoginActivity
import ru.brivavia.auth.snils.register.phone.PhoneInputActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.feedback.FeedbackActivity
import ru.kingdom.R

class SnilsInputActivity : BaseActivity(), LoadState, SnilsInputPresenter.View {

    companion object {
        /**
         * Only the presence of this extra is checked, never its value. Its presence is forwarded
         * to phone input as the password-reset flag.
         */
        private const val EXTRA_PASSWORD_RESET = "EXTRA_PASSWORD_RESET"

        fun createIntent(context: Context): Intent = Intent(context, SnilsInputActivity::class.java)

        /**
         * Builds the same intent as createIntent, but marks the flow as a password reset.
         */
        fun createIntentForPasswordReset(context: Context): Intent {
            val intent = Intent(context, SnilsInputActivity::class.java)
            intent.putExtra(EXTRA_PASSWORD_RESET, true)
            return intent
        }
    }

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView
    override val mainView: View
        get() = vgContainer

    private lateinit var presenter: SnilsInputPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snils_input)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened SnilsInputActivity")

        // Listeners are set before the presenter is assigned. This works because the presenter is
        // only read inside a click handler, which cannot run until onCreate has returned.
        setupListeners()
        presenter = SnilsInputPresenter(this)
        presenter.start()
    }

    fun setupListeners() {
        btnEnter.setOnClickListener(object : View.OnClickListener {
            // The flag is cleared on the first tap and set again delayMs later through
            // postDelayed. Taps inside that window are ignored, so a double tap cannot launch two
            // activities.
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Keeps only the digits of the typed text, for example "123-456-789 01"
                    // becomes "12345678901". Empty input yields an empty string, which is still
                    // passed on.
                    val snils = presenter.clearSnils(etLogin.text.toString())
                    val intent = PhoneInputActivity.createIntent(this@SnilsInputActivity, snils,
                            this@SnilsInputActivity.intent.hasExtra(EXTRA_PASSWORD_RESET))
                    startActivity(intent)
                    view.postDelayed({
                        notClicked = true
                    }, delayMs)
                }
            }
        })

        btnLogin.setOnClickListener(object : View.OnClickListener {
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    val intent = SnilsLoginActivity.createIntent(this@SnilsInputActivity)
                    startActivity(intent)
                    view.postDelayed({
                        notClicked = true
                    }, delayMs)
                }
            }
        })

        btnFeedback.setOnClickListener(object : View.OnClickListener {
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("SnilsInputActivity: clicked on feedback")
                    startActivity(FeedbackActivity.createIntent(this@SnilsInputActivity))
                    view.postDelayed({
                        notClicked = true
                    }, delayMs)
                }
            }
        })

        btnTermsOfUse.setOnClickListener(object : View.OnClickListener {
            var notClicked = true
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("SnilsInputActivity: clicked on terms of use")
                    // browse returns false when no app could open the link, and the alert is shown
                    // only in that case.
                    if (!browse(AboutActivity.TERMS_OF_USE)) {
                        showBrowserNotExistsAlert()
                    }
                    // The flag is re-armed whether or not a browser opened.
                    view.postDelayed({
                        notClicked = true
                    }, delayMs)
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
     * Retry only calls switchToMain, since the presenter's start loads nothing for this screen.
     */
    override fun reloadAction() {
        switchToMain(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.stop()
    }
}
