/*
 * Collects a new password and its confirmation, shows live feedback on the password rules, and
 * submits the password through a presenter. onCreate resolves the two feedback colors and sets up
 * the load and error views. It then builds PasswordInputPresenter from four intent extras written
 * by createIntent, attaches the input listeners and starts the presenter. Text changes and taps
 * are forwarded to the presenter, which calls back into setRequiredThings,
 * setCorrespondenceVisibility, showLoading, displayError or onLoginSuccess. onDestroy stops the
 * presenter.
 */
package ru.brivavia.auth.snils.register.password

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_password_input.*
import org.jetbrains.anko.textChangedListener
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.network.response.auth.PasswordSettings
import ru.brivavia.network.response.auth.toJson
import ru.brivavia.network.response.auth.toPasswordSettings
import ru.kingdom.R

class PasswordInputActivity : BaseActivity(), LoadState, PasswordInputPresenter.View {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * The view that switchToMain fades to; it is the vgContainer from activity_password_input.
     */
    override val mainView: View
        get() = vgContainer

    override lateinit var tvErrorMessage: TextView

    /**
     * Both colors are resolved in onCreate, and setRequiredThings force-unwraps them, so that
     * method must not run before onCreate has set them.
     */
    private var fineColor: Int? = null
    private var errorColor: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_input)

        // The colors are resolved before presenter.start so that any rule callback made during
        // start can already paint the lines.
        errorColor = ContextCompat.getColor(this, R.color.red)
        fineColor = ContextCompat.getColor(this, R.color.grey800)


        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        Amplitude.getInstance().logEvent("Opened PasswordInputActivity")

        // Every extra is force-unwrapped, so an Intent that lacks any of the four keys throws
        // NullPointerException here. The password settings travel as JSON and are parsed back with
        // toPasswordSettings.
        presenter = PasswordInputPresenter(this,
                intent.getStringExtra(EXTRA_URL)!!,
                intent.getStringExtra(EXTRA_HASH)!!,
                intent.getStringExtra(EXTRA_LOGIN)!!,
                intent.getStringExtra(EXTRA_PASSWORD_SETTINGS)!!.toPasswordSettings(),
                Injection.provideCompleteSnilsRegistration(this),
                Injection.provideDownloadState(this))
        // Listeners are attached only after presenter is assigned, because their lambdas read
        // presenter on every text change or tap.
        setupListeners()
        presenter.start()
    }

    override fun reloadAction() {
        // Reload returns to the form so the user can change the password and send again.
        showMain()
    }

    override fun displayError(text: String) {
        // The message text is set before the switch, so the error view appears with the new text.
        tvErrorMessage.text = text
        switchToError(true)
    }

    override fun goToMainScreen() {
        startActivity(MainActivity.createIntent(this))
        finish()
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showMain() {
        switchToMain(true)
    }

    fun setupListeners() {
        // Editing the first field re-evaluates only the rules; the match check runs only when the
        // repeat field changes.
        etPassword.textChangedListener {
            afterTextChanged {
                presenter.evaluatePassword(etPassword.text.toString())
            }
        }
        etPasswordRepeat.textChangedListener {
            afterTextChanged {
                presenter.checkPasswordCorrespondence(etPassword.text.toString(), etPasswordRepeat.text.toString())
            }
        }

        // The listener keeps its own flag, so a tap is ignored until DEFAULT_DELAY_MS after an
        // accepted one; a fast double tap submits once.
        btnEnter.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.completePhoneRegistration(etPassword.text.toString())
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }


    /**
     * A true flag hides the mismatch warning and a false flag shows it.
     */
    override fun setCorrespondenceVisibility(isPasswordMatch: Boolean) {
        if (isPasswordMatch) {
            tvPasswordMatchError.visibility = View.GONE
        } else if (!isPasswordMatch) {
            tvPasswordMatchError.visibility = View.VISIBLE
        }
    }

    /**
     * displayRules choose which requirement lines are shown. For highlightRules, a true flag means
     * the rule is met and paints that line in the normal color; false paints it in the error color.
     */
    override fun setRequiredThings(result: PasswordVerificationResult) {
        val rulesForColoredText = result.highlightRules
        val rulesForAllText = result.displayRules
        var isPasswordLengthWrong = false


        // The label shows the display minimum, so a minimum of 8 reads "8 symb".
        tvPasswordSymbolsLength.text = "${rulesForAllText.minPasswordLength} symb"

        if (rulesForAllText.isNumbersRequired) {
            tvPasswordDigits.visibility = View.VISIBLE
        } else if (!rulesForAllText.isNumbersRequired) {
            tvPasswordDigits.visibility = View.GONE
        }

        if (rulesForAllText.isLowerCaseLettersRequired) {
            tvPasswordLowercase.visibility = View.VISIBLE
        } else if (!rulesForAllText.isLowerCaseLettersRequired) {
            tvPasswordLowercase.visibility = View.GONE
        }

        if (rulesForAllText.isUpperCaseLettersRequired) {
            tvPasswordUppercase.visibility = View.VISIBLE
        } else if (!rulesForAllText.isUpperCaseLettersRequired) {
            tvPasswordUppercase.visibility = View.GONE
        }

        if (rulesForAllText.isSymbolsRequired) {
            tvPasswordSpecialSymbols.visibility = View.VISIBLE
        } else if (!rulesForAllText.isSymbolsRequired) {
            tvPasswordSpecialSymbols.visibility = View.GONE
        }


        // The length color comes from the field's current text, not from highlightRules. With a
        // minimum of 8, a 5-character password, or an empty one with length 0, paints the label in
        // the error color.
        if (etPassword.text.toString().length < rulesForAllText.minPasswordLength) {
            isPasswordLengthWrong = true
        }

        if (isPasswordLengthWrong) {
            tvPasswordSymbolsLength.setTextColor(errorColor!!)
        } else if (!isPasswordLengthWrong) {
            tvPasswordSymbolsLength.setTextColor(fineColor!!)
        }

        // Here each highlightRules flag means the rule is met, so true paints the line in the
        // normal color.
        if (rulesForColoredText.isNumbersRequired) {
            tvPasswordDigits.setTextColor(fineColor!!)
        } else if (!rulesForColoredText.isNumbersRequired) {
            tvPasswordDigits.setTextColor(errorColor!!)
        }

        if (rulesForColoredText.isLowerCaseLettersRequired) {
            tvPasswordLowercase.setTextColor(fineColor!!)
        } else if (!rulesForColoredText.isLowerCaseLettersRequired) {
            tvPasswordLowercase.setTextColor(errorColor!!)
        }

        if (rulesForColoredText.isUpperCaseLettersRequired) {
            tvPasswordUppercase.setTextColor(fineColor!!)
        } else if (!rulesForColoredText.isUpperCaseLettersRequired) {
            tvPasswordUppercase.setTextColor(errorColor!!)
        }

        if (rulesForColoredText.isSymbolsRequired) {
            tvPasswordSpecialSymbols.setTextColor(fineColor!!)
        } else if (!rulesForColoredText.isSymbolsRequired) {
            tvPasswordSpecialSymbols.setTextColor(errorColor!!)
        }
    }

    override fun onLoginSuccess() {
        // The main view is restored before MainActivity starts and this screen finishes.
        switchToMain(true)
        goToMainScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is stopped after the activity's own teardown.
        presenter.stop()
    }

    /**
     * This is assigned in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: PasswordInputPresenter

    companion object {
        /**
         * These keys must match between createIntent and onCreate, since each lookup there is
         * force-unwrapped.
         */
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_HASH = "extra_hash"
        private const val EXTRA_LOGIN = "EXTRA_LOGIN"
        private const val EXTRA_PASSWORD_SETTINGS = "extra_password_settings"


        /**
         * This builds the only Intent shown that carries all four extras onCreate requires. The
         * settings are serialized with toJson to match toPasswordSettings on the reading side.
         */
        fun createIntent(context: Context, url: String, hash: String, login: String, passwordSettings: PasswordSettings): Intent {
            return Intent(context, PasswordInputActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_HASH, hash)
                putExtra(EXTRA_LOGIN, login)
                putExtra(EXTRA_PASSWORD_SETTINGS, passwordSettings.toJson())
            }
        }
    }
}
