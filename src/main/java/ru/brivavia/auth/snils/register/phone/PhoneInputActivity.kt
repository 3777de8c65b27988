/*
 * Collects a phone number for the SNILS passed in the launching intent and hands it to
 * PhoneInputPresenter, which starts either registration or a password reset depending on the
 * intent's boolean extra. onCreate fills in the country-code prefix and the mask before attaching
 * listeners, and creates the presenter last. The presenter then calls back through the View
 * methods to switch between the loading, error and main views, or to open AuthCodeActivity with
 * the confirmation data. The send and login buttons ignore repeat taps until a delay passes.
 */
package ru.brivavia.auth.snils.register.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.redmadrobot.inputmask.MaskedTextChangedListener
import kotlinx.android.synthetic.main.activity_snils_phone_input.*
import org.jetbrains.anko.textChangedListener
import ru.kingdom.R
import ru.brivavia.auth.BeginResetPasswordWithSnils
import ru.brivavia.auth.BeginSnilsRegistration
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.snils.login.SnilsLoginActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.textWithSelection
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection

class PhoneInputActivity : BaseActivity(), LoadState, PhoneInputPresenter.View {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View get() = vgContainer
    override lateinit var tvErrorMessage: TextView

    private var phoneMaskListener: MaskedTextChangedListener? = null

    /**
     * This prefix fills the field at start and begins the mask, and the enable check measures the
     * typed length against it.
     */
    private var countryCode: String = "+7"

    private lateinit var presenter: PhoneInputPresenter

    companion object {

        /**
         * The send button is enabled once the text is longer than the prefix plus this count. With
         * "+7" (length 2) the length must exceed 3, so "+7 9" (length 4) is the first state that
         * enables it.
         */
        private const val MIN_DIGITS_TO_SEND_ENABLE = 1
        private const val EXTRA_IS_PASSWORD_RESET = "EXGTRA_IS_PASSWORD_RESET"
        private const val EXTRA_SNILS = "extra_snils"

        /**
         * onCreate and goToConfirmation read the SNILS back with !!, so the launching intent must
         * carry it.
         */
        fun createIntent(context: Context,
                         snils: String,
                         isForPasswordReset: Boolean): Intent {
            val intent = Intent(context, PhoneInputActivity::class.java)
            intent.putExtra(EXTRA_SNILS, snils)
            intent.putExtra(EXTRA_IS_PASSWORD_RESET, isForPasswordReset)
            return intent
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snils_phone_input)

        initCrossFadeAnimator()

        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened PhoneInputActivity")

        // Hint animation is turned off while the prefix is written, so the label does not animate
        // on first display, and it is turned back on for later edits.
        tilPhone.isHintAnimationEnabled = false
        etPhone.textWithSelection = countryCode
        tilPhone.isHintAnimationEnabled = true

        updatePhoneTextListener()
        setListeners()

        // This throws if the extra is absent. A missing reset flag defaults to false, which
        // selects registration.
        val snils = intent.getStringExtra(EXTRA_SNILS)!!
        val isPasswordReset = intent.getBooleanExtra(EXTRA_IS_PASSWORD_RESET, false)

        presenter = PhoneInputPresenter(
                this,
                snils,
                isPasswordReset,
                Injection.provideBeginSnilsRegistration(this),
                Injection.provideBeginResetPasswordWithSnils(this))

        presenter.start()
    }

    fun setListeners(){
        etPhone.textChangedListener {
            onTextChanged { text, start, count, after ->
                if (text != null) {
                    // The length includes the spaces the mask inserts, so it counts the characters
                    // shown, not the digits.
                    btnSendCode.isEnabled = text.length > (countryCode.length + MIN_DIGITS_TO_SEND_ENABLE)
                }
            }
        }

        btnSendCode.setOnClickListener(object : View.OnClickListener {
            // This flag is private to this listener and ignores taps until the delayed post resets
            // it, so one press cannot start two requests.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Mask spaces are removed and the plus sign is kept, so "+7 912 345 67 89"
                    // becomes "+79123456789".
                    val phoneNumber = etPhone.text.toString().replace(" ", "")
                    presenter.startRegistration(phoneNumber)
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)

                }
            }
        })

        btnLogin.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    val intent = SnilsLoginActivity.createIntent(this@PhoneInputActivity)
                    startActivity(intent)
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }

    /**
     * Any earlier mask listener is removed before a new one is added, so two masks never format
     * the field at once. On the first call there is none to remove.
     */
    private fun updatePhoneTextListener() {
        phoneMaskListener?.let {
            etPhone.removeTextChangedListener(it)
        }

        // With "+7" this gives "+7 [000] [000] [00] [00]": the fixed prefix followed by ten digits
        // in groups of 3, 3, 2 and 2.
        val mask = countryCode + " [000] [000] [00] [00]"
        phoneMaskListener = MaskedTextChangedListener(mask, false, etPhone, null, null)
        etPhone.addTextChangedListener(phoneMaskListener)
    }

    override fun goToConfirmation(confirmId: String, url: String) {
        val snils = intent.getStringExtra(EXTRA_SNILS)!!
        startActivity(AuthCodeActivity.confirmSnils(this, url, confirmId,  snils))
    }

    override fun displayError(text: String) {
        tvErrorMessage.text = text
        switchToError(true)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showMain() {
        switchToMain(true)
    }

    /**
     * Retrying from the error view only returns to the input form and does not resend the request.
     */
    override fun reloadAction() {
        showMain()
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter.stop()
    }

}
