/*
 * Shows a password-restore form prefilled with a network address and login from the launching
 * intent. It checks the fields and passes them to RestorePasswordPresenter, which reports back
 * through showSuccessRestoredDialog or showError. Screen states are switched with the cross-fade
 * animator: main shows the form, load covers the request, and error shows the failure text. On
 * success a dialog appears, and its OK button closes the activity.
 */
package ru.brivavia.auth.restore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_restore_password.*

import ru.brivavia.MainApp
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.createDefaultErrorView
import ru.brivavia.base.states.createDefaultLoadView
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.delegates.LargeLinkMovementMethod
import ru.kingdom.R

class RestorePasswordActivity : BaseActivity(), LoadState, RestorePasswordPresenter.View {

    companion object {

        private const val EXTRA_NETWORK_URL = "extra.NETWORK_URL"
        private const val EXTRA_USER_LOGIN = "extra.USER_LOGIN"

        /**
         * Builds the launch intent, and onCreate reads both extras back to prefill the fields.
         */
        fun withAuthData(context: Context, networkUrl: String, userLogin: String): Intent =
            Intent(context, RestorePasswordActivity::class.java).apply {
                putExtra(EXTRA_NETWORK_URL, networkUrl)
                putExtra(EXTRA_USER_LOGIN, userLogin)
            }
    }

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View
        get() = vgContainer

    private lateinit var presenter: RestorePasswordPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_password)

        etNetAddress.setText(intent.getStringExtra(EXTRA_NETWORK_URL))
        // Puts the cursor after the prefilled address so typing appends to it.
        etNetAddress.setSelection(etNetAddress.text!!.length)
        etLogin.setText(intent.getStringExtra(EXTRA_USER_LOGIN))
        Amplitude.getInstance().logEvent("Opened RestorePassword")

        presenter = RestorePasswordPresenter(
            this,
            Injection.provideRestorePassword(this),
            Injection.uiScheduler
        )

        // viewCrossFadeAnimator is lateinit, so it has to be assigned before the addState calls
        // below read it.
        initCrossFadeAnimator()
        viewCrossFadeAnimator.addState("load", createDefaultLoadView(this))
        viewCrossFadeAnimator.addState("error", createDefaultErrorView(this, R.string.data_loading_back))

        setListeners()

        switchToMain(false)

        hideFields()

    }

    private fun hideFields() {
        // The address field is only shown in the isBrivavia build. Otherwise the URL comes from
        // NetworkSettings at submit time.
        if (MainApp.isBrivavia()) {
            tilNetAddress.setVisibility(View.VISIBLE)
        } else if (!MainApp.isBrivavia()) {
            tilNetAddress.setVisibility(View.GONE)
        }
    }

    private fun setListeners() {
        // Ignores repeated clicks until the debounce delay has passed
        btnRestore.setOnClickListener(object : View.OnClickListener {

            // Each listener instance keeps its own flag, so the debounce only applies to this
            // button.
            private var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    checkFieldsAndRestore()
                    // The flag is reset after the delay whether or not the request has finished,
                    // so a later click can send another request.
                    v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }

    @Suppress("ConstantConditionIf")
    private fun checkFieldsAndRestore() {
        Amplitude.getInstance().logEvent("RestorePassword: clicked on restore")

        // Every field is checked, not just the first empty one, so all missing fields show their
        // errors together.
        var isAllFieldsCorrect = true

        if(MainApp.isBrivavia()) {
            // Trimming makes whitespace-only input count as empty, so "  " gets the required-field
            // error.
            if (TextUtils.isEmpty(etNetAddress.text.toString().trim())) {
                tilNetAddress.error = getString(R.string.email_login_fill_required)
                tilNetAddress.isErrorEnabled = true

                isAllFieldsCorrect = false

            } else {
                // Clears an error left over from an earlier failed attempt.
                tilNetAddress.isErrorEnabled = false
                tilNetAddress.error = null
            }
        }

        if (TextUtils.isEmpty(etLogin.text.toString().trim())) {
            tilLogin.error = getString(R.string.email_login_fill_required)
            tilLogin.isErrorEnabled = true
            isAllFieldsCorrect = false
        } else {
            tilLogin.isErrorEnabled = false
            tilLogin.error = null
        }

        if(isAllFieldsCorrect) {
            DisplayUtils.hideSoftKeyboard(this)

            // The load state stays on screen until the presenter calls showSuccessRestoredDialog
            // or showError.
            switchToLoad()

            // The address is taken from the field only when that field is shown; otherwise it
            // comes from NetworkSettings for this package.
            val networkUrl: String =
                if (MainApp.isBrivavia()) {
                    etNetAddress.text.toString()
                } else {
                    NetworkSettings.Connection.getBaseCoreUrl(packageName);
                }

            presenter.restorePassword(networkUrl, etLogin.text.toString())
        }
    }

    /**
     * The message can be null, and the error state is shown either way.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showSuccessRestoredDialog() {
        Amplitude.getInstance().logEvent("RestorePassword: restored")
        switchToMain()

        val spannableString = SpannableString(getString(R.string.restore_password_password_successfully_restored))
        // Turns email addresses in the success text into tappable links.
        Linkify.addLinks(spannableString, Linkify.EMAIL_ADDRESSES)

        // The dialog can't be cancelled, so OK is the only way out, and it finishes the activity.
        AlertDialog.Builder(this)
            .setMessage(spannableString)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setCancelable(false)
            .show()
            .findViewById<TextView>(android.R.id.message)
            ?.movementMethod = LargeLinkMovementMethod.getInstance()
    }

    /**
     * Goes back to the form with the typed values kept, so the user can retry.
     */
    override fun reloadAction() {
        switchToMain()
    }

    override fun onDestroy() {
        // The presenter is stopped before the superclass teardown runs.
        presenter.stop()
        super.onDestroy()
    }
}
