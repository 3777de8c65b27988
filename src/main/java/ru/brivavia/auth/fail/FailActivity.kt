/*
 * Shows the failure screen. It reads the category extra, hands it to FailPresenter and forwards
 * feedback button taps to the presenter. The presenter calls back to set the title and button text
 * and then to finish the screen or open feedback. The companion builds intents that carry either
 * the auth or the SMS category.
 */
package ru.brivavia.auth.fail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.feedback.FeedbackActivity
import ru.kingdom.R

import timber.log.Timber

class FailActivity : BaseActivity(), FailPresenter.View {

    private lateinit var presenter: FailPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fail)
        Timber.i("Opened FailActivity")

        // A missing category becomes an empty string, which matches neither constant, so the
        // presenter sets no text and ignores taps.
        presenter = FailPresenter(this, intent.getStringExtra(EXTRA_CATEGORY) ?: "")
        presenter.start()

        val button = findViewById<Button>(ru.brivavia.app.R.id.btnFeedback)
        val delayMs = DEFAULT_DELAY_MS

        // Ignores repeated taps until the delay has passed
        button!!.setOnClickListener(object : View.OnClickListener {
            // Each listener has its own flag. A tap clears it, and a runnable posted on the tapped
            // view sets it again after delayMs.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.onButtonClick()
                    view.postDelayed({ this.notClicked = true }, delayMs)
                }
            }
        })
    }

    override fun setTitle(resource: Int) {
        toolbar?.setTitle(resource)
    }

    override fun setButtonText(resource: Int) {
        findViewById<Button>(ru.brivavia.app.R.id.btnFeedback)!!.setText(resource)
    }

    override fun kill() {
        finish()
    }

    override fun openFeedback() {
        startActivity(FeedbackActivity.createIntent(this@FailActivity, null))
    }

    companion object {

        /**
         * Key under which the EXTRA_FROM_AUTH or EXTRA_FROM_SMS value is stored; the presenter
         * compares that value by string equality.
         */
        const val EXTRA_CATEGORY = "EXTRA_CATEGORY"
        const val EXTRA_FROM_AUTH = "EXTRA_FROM_AUTH"
        const val EXTRA_FROM_SMS = "EXTRA_FROM_SMS"

        fun createIntentFromAuth(context: Context): Intent {
            val intent = Intent(context, FailActivity::class.java)
            intent.putExtra(EXTRA_CATEGORY, EXTRA_FROM_AUTH)
            return intent
        }

        fun createIntentFromSms(context: Context): Intent {
            val intent = Intent(context, FailActivity::class.java)
            intent.putExtra(EXTRA_CATEGORY, EXTRA_FROM_SMS)
            return intent
        }
    }
}
