/*
 * Shows a captcha image, sends the typed code to a CaptchaPresenter and finishes with RESULT_OK
 * once the code is accepted. onCreate builds the presenter from the intent's URL, wires the enter
 * button and only then starts it; the presenter answers through the View callbacks and is stopped
 * in onDestroy.
 */
package ru.brivavia.auth.captcha

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText

import ru.brivavia.app.R
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.utils.toBitmapFromPng

class CaptchaActivity : BaseActivity(), LoadState, CaptchaPresenter.View {
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    lateinit var presenter: CaptchaPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ru.kingdom.R.layout.activity_auth_captcha)

        initCrossFadeAnimator()

        addLoadAndErrorViews(this)

        // A missing EXTRA_URL falls back to an empty URL rather than failing here.
        presenter = CaptchaPresenter(this, Injection.provideGetCaptcha(this), Injection.provideResolveCaptcha(this),
                intent.getStringExtra(EXTRA_URL) ?: "")

        // Ignores repeated taps until the delay has passed
        findViewById<Button>(R.id.btnEnter).setOnClickListener (object: View.OnClickListener {
            // Each listener has its own flag, cleared on a tap and set again DEFAULT_DELAY_MS
            // later by a callback posted to the button.
            private var notClicked = true
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    sendCaptcha()
                    view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }
        })

        // Started only after the layout, error views and button are set up, since its callbacks
        // touch them.
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    fun sendCaptcha() {
        val code = findViewById<TextInputEditText>(R.id.etCaptcha).text.toString()

        // Only a truly empty field is refused with a short toast; spaces count as a code and are
        // sent.
        if (code.isEmpty()){
            Toast.makeText(this, "Введите код", Toast.LENGTH_SHORT).show()
            return
        }

        presenter.confirm(code)
    }

    override val mainView: View get() = findViewById(R.id.relativeLayout)

    /**
     * Retry from the error view returns to the form and has the presenter fetch a new image.
     */
    override fun reloadAction() {
        switchToMain(true)
        presenter.reload()
    }

    override fun closeSuccessfully() {
        // Sets RESULT_OK for whoever started this screen for a result, then closes it.
        this.setResult(RESULT_OK)
        finish()
    }

    override fun showImage(text: String) {
        findViewById<ImageView>(R.id.ivCaptcha).setImageBitmap(text.toBitmapFromPng())
    }

    override fun showError(text: String?) {
        switchToError(true)
        tvErrorMessage.text = text
    }

    override fun reload() {
        // Only clears the typed code; the new image comes from the presenter's own restart.
        findViewById<TextInputEditText>(R.id.etCaptcha).setText("")
    }

    companion object {
        const val EXTRA_URL = "extra_url"

        fun createIntent(context: Context, url: String) =
                Intent(context, CaptchaActivity::class.java).apply {
            putExtra(EXTRA_URL, url)
        }
    }
}
