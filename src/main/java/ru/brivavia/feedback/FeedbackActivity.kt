/*
 * Collects a problem description, phone, company and email, checks them, and hands them to
 * FeedbackPresenter for sending. Either the button or the toolbar action starts sendFeedback,
 * which fills the shared fields text, companyTitle, email and phoneMobile through validateData.
 * Only then does it show the load view and call the presenter. The presenter answers through
 * feedbackSent or onError, which switch the LoadState views. The presenter is created and started
 * in onCreate and stopped in onDestroy.
 */
package ru.brivavia.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.jetbrains.anko.textChangedListener
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.textWithSelection
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class FeedbackActivity : BaseActivity(), FeedbackPresenter.View, FeedbackPopupDialog.Callback, LoadState {
    /**
     * Looked up on every access, so it only resolves after setContentView in onCreate.
     */
    override val mainView: View
        get() = findViewById<RelativeLayout>(ru.brivavia.app.R.id.vgRoot)

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var presenter: FeedbackPresenter

    /**
     * Read on first access in onCreate; null when createIntent was called without a number.
     */
    private val phone: String? by lazy {
        intent.getStringExtra(EXTRA_PHONE_NUMBER)
    }

    /**
     * Assigned only when the description is non-empty. sendFeedback reads it only after
     * validateData returns true, which needs that branch.
     */
    private lateinit var text: String
    /**
     * These three keep their values from earlier attempts and are overwritten only by a passing
     * check.
     */
    private var companyTitle: String? = null
    private var email: String? = null
    private var phoneMobile: String? = null

    companion object {
        fun createIntent(context: Context, phoneNumber: String? = null): Intent {
            return Intent(context, FeedbackActivity::class.java).apply {
                putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
            }
        }

        private const val EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"

        private const val TAG = "FeedbackActivity"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initCrossFadeAnimator()
        // The listeners are registered before the phone is prefilled, so the prefill also sets the
        // clear icon's visibility.
        addLoadAndErrorViews(this)

        setupListeners()

        Amplitude.getInstance().logEvent("Opened Feedback")

        presenter = FeedbackPresenter(this,
                Injection.provideFeedback(this),
                Injection.uiScheduler
        )
        findViewById<TextInputEditText>(ru.brivavia.app.R.id.etPhone).textWithSelection = phone
        presenter.start()
    }

    private fun setupListeners() {
        findViewById<Button>(ru.brivavia.app.R.id.vgSendFeedback).setOnClickListener {
            sendFeedback()
        }
        findViewById<ImageView>(ru.brivavia.app.R.id.ivClear).setOnClickListener {
            // Clearing the field fires the text listener below, which hides this icon again.
            findViewById<TextInputEditText>(ru.brivavia.app.R.id.etPhone).text!!.clear()
        }
        findViewById<TextInputEditText>(ru.brivavia.app.R.id.etPhone).textChangedListener {
            onTextChanged { charSequence, _, _, _ ->
                if (charSequence.isNullOrEmpty()) {
                    findViewById<ImageView>(ru.brivavia.app.R.id.ivClear).visibility = View.INVISIBLE
                } else {
                    findViewById<ImageView>(ru.brivavia.app.R.id.ivClear).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_feedback, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar action takes the same validated path as the send button.
        if (item.itemId == R.id.action_ready) {
            sendFeedback()
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Every field is checked rather than stopping at the first failure, so all errors appear at
     * once. Errors are reset first so fields fixed since the last attempt lose their message.
     */
    private fun validateData(): Boolean {
        var result = true
        resetError(ru.brivavia.app.R.id.tilProblemDescription)
        resetError(ru.brivavia.app.R.id.tilPhone)
        resetError(ru.brivavia.app.R.id.tilCompany)
        resetError(ru.brivavia.app.R.id.tilEmail)
        if (findViewById<TextInputEditText>(ru.brivavia.app.R.id.etProblemDescription).text!!.isEmpty()) {
            // The hint is cleared so the error text replaces the floating label; resetError
            // restores it on the next check.
            findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilProblemDescription).hint = null
            findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilProblemDescription).error = getString(R.string.feedback_problem_description)
            result = false
        } else {
            text = findViewById<TextInputEditText>(ru.brivavia.app.R.id.etProblemDescription).text.toString()
        }

        if (findViewById<TextInputEditText>(ru.brivavia.app.R.id.etPhone).text!!.isEmpty()) {
            findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilPhone).hint = null
            findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilPhone).error = getString(R.string.feedback_your_phone_or_email)
            result = false
        } else {
            // Spaces are removed before matching. For example, "+7 999 123 45 67" is matched and
            // stored as "+79991234567".
            val mobilePhone = findViewById<TextInputEditText>(ru.brivavia.app.R.id.etPhone).text.toString().replace(" ", "")
            if (Patterns.PHONE.matcher(mobilePhone).matches()) {
                phoneMobile = mobilePhone
            } else {
                findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilPhone).hint = null
                findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilPhone).error = getString(R.string.feedback_phone_or_email_error)
                result = false
            }
        }

        // The company is required only when the presenter asks for it. Otherwise getCompanyName is
        // still used, and the value may be empty.
        if (presenter.shouldCheckCompany()) {
            if (findViewById<TextInputEditText>(ru.brivavia.app.R.id.etCompany).text!!.isEmpty()) {
                findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilCompany).hint = null
                findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilCompany).error = getString(R.string.feedback_company_error)
                result = false
            } else {
                companyTitle = getCompanyName()
            }
        } else {
            companyTitle = getCompanyName()
        }

        // Email must be non-empty but its format is not checked.
        if (findViewById<TextInputEditText>(ru.brivavia.app.R.id.etEmail).text!!.isEmpty()) {
            findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilEmail).hint = null
            findViewById<TextInputLayout>(ru.brivavia.app.R.id.tilEmail).error = getString(R.string.feedback_phone_or_email_error)
            result = false
        } else {
             email = findViewById<TextInputEditText>(ru.brivavia.app.R.id.etEmail).text.toString()
        }
        return result
    }

    // Original hints, captured on the first check before any of them is cleared.
    private val originalHints = mutableMapOf<Int, CharSequence?>()

    /**
     * Restores the hint that an earlier failed check set to null, then drops the error.
     */
    private fun resetError(layoutId: Int) {
        val layout = findViewById<TextInputLayout>(layoutId)
        layout.hint = originalHints.getOrPut(layoutId) { layout.hint }
        layout.error = null
    }

    override fun hideCompany() {
        findViewById<FrameLayout>(ru.brivavia.app.R.id.flCompany).visibility = View.GONE
    }

    override fun showCompany() {
        findViewById<FrameLayout>(ru.brivavia.app.R.id.flCompany).visibility = View.VISIBLE
    }

    // Branded builds have a fixed company name; otherwise the one typed by the user is used
    private fun getCompanyName(): String {
        // For some package names a fixed name is returned, and the company field is ignored.
        return when (packageName) {
            "ru.marka" -> "Компания Альфа"
            "ru.kingdom" -> "Компания Бета"
            "ru.team" -> "Компания Гамма"
            "ru.uley" -> "Компания Дельта"
            "ru.perchatka" -> "Компания Омега"
            else -> findViewById<TextInputEditText>(ru.brivavia.app.R.id.etCompany).text.toString()
        }
    }

    private fun sendFeedback() {
        Amplitude.getInstance().logEvent("Feedback: clicked on send")
        // The keyboard is hidden and the load view shown before the asynchronous send. The result
        // arrives later in feedbackSent or onError.
        if (validateData()) {
            DisplayUtils.hideSoftKeyboard(this)
            switchToLoad()
            presenter.sendFeedback(getString(R.string.app_name), companyTitle, email, phoneMobile, text)
        }
    }


    override fun feedbackSent() {
        Amplitude.getInstance().logEvent("Feedback: sent")
        switchToMain()
        // Confirming the dialog calls onOkClick, which closes the screen.
        FeedbackPopupDialog.newInstance(this).show(supportFragmentManager, TAG)
    }

    override fun onError(throwable: Throwable) {
        // Whatever message the throwable carries is shown in the error view.
        tvErrorMessage.text = throwable.message
        switchToError()
    }

    override fun onOkClick() {
        finish()
    }

    override fun reloadAction() {
        // Returns to the form with its inputs intact; nothing is resent until the user sends
        // again.
        switchToMain()
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity is torn down, so no callback reaches a
        // destroyed screen.
        presenter.stop()
        super.onDestroy()
    }

}
