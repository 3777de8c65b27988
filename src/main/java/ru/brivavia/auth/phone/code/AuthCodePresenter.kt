/*
 * Drives the SMS-code step of phone authentication: it requests a confirmation id for a phone,
 * then sends the entered code through one of three flows (SNILS registration, plain phone
 * confirmation or login by SMS) and passes each result to the View. The confirmationId field is
 * shared state: startCompletePhone stores it, and both confirm methods read it with !!, so a
 * successful start must come before them. Each request is added to subscriptions and observed on
 * uiScheduler before the view is touched. Errors are checked for a captcha first, then split into
 * server and other errors.
 */
package ru.brivavia.auth.phone.code

import io.reactivex.Scheduler

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.CompleteConfirmPhone
import ru.brivavia.auth.ConfirmSnilsRegistration
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.auth.StartConfirmPhone
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.getCaptchaUrl
import ru.brivavia.data.network.isCaptchaError
import ru.brivavia.network.response.auth.PasswordSettings
import ru.brivavia.users.DownloadState
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class AuthCodePresenter(
        private val view: AuthCodePresenter.View,
        private val loginBySmsCode: LoginBySmsCode,
        private val downloadState: DownloadState,
        private val startConfirmPhone: StartConfirmPhone,
        private val completeConfirmPhone: CompleteConfirmPhone,
        private val confirmSnilsRegistration: ConfirmSnilsRegistration,
        @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    companion object {
        /**
         * Compared, ignoring case, with a ServerError message in processError; a match is shown as
         * an inline code error instead of a general error message.
         */
        private const val ERROR_INCORRECT_CODE = "Неправильный код"
    }

    /**
     * Set only when startCompletePhone succeeds; if it is still null, the two confirm methods
     * throw while building their Params, before any request starts.
     */
    var confirmationId: String? = null

    interface View {
        fun showContent()

        fun goToEmailLogin()

        fun goToCaptcha(url: String)

        fun onSnilsConfirmedPhone(url: String, hash: String, login: String, passwordSettings: PasswordSettings)

        fun onConfirmedPhone()

        fun showError(message: String?)

        fun onLoginFinished()

        fun enableCodeError(enable: Boolean)

        fun processStartConfirmPhoneError()

        fun openFeedback()

        fun openExplanation()
    }

    override fun start() {

    }

    /**
     * The else-if covers exactly the false case, so each click opens one of the two screens.
     */
    fun clickedOnProblem() {
        val kingdom = MainApp.isKingdom()
        if (kingdom) {
            view.openExplanation()
        } else if (!kingdom) {
            view.openFeedback()
        }
    }

    fun startCompletePhone(phone: String) {
        // Only spaces are removed, e.g. "+7 900 123" becomes "+7900123"; dashes or brackets would
        // stay.
        val rightPhone = phone.replace(" ", "")
        subscriptions += startConfirmPhone.execute(StartConfirmPhone.Params(rightPhone, MainApp.getVersion()))
                .observeOn(uiScheduler)
                .subscribe({ confirmationIdResponce ->
                    confirmationId = confirmationIdResponce
                    view.showContent()
                }, { error ->
                    Timber.e(error)
                    // A captcha error comes first; otherwise a ServerError goes to
                    // processStartConfirmPhoneError and anything else shows its message, with no
                    // incorrect-code check as in processError.
                    val captchaError = error.isCaptchaError()
                    if (captchaError) {
                        view.goToCaptcha(error.getCaptchaUrl())
                    } else if (!captchaError) {
                        if (error is ServerError) {
                            view.processStartConfirmPhoneError()
                        } else if (error !is ServerError) {
                            view.showError(error.message)
                        }
                    }
                })
    }

    fun snilsCompleteConfirmPhone(url: String, code: String, login: String) {
        val rightCode = code.replace(" ", "")
        subscriptions += confirmSnilsRegistration.execute(ConfirmSnilsRegistration.Params(url, confirmationId!!, rightCode))
                .observeOn(uiScheduler)
                .subscribe({ authState ->
                    when (authState) {
                        is AuthState.CompleteSnilsLoginRegistration -> {
                            view.onSnilsConfirmedPhone(authState.url, authState.hash, login, authState.passwordSettings)
                        }
                        is AuthState.CompleteSnilsPasswordReset     -> {
                            view.onSnilsConfirmedPhone(authState.url, authState.hash, login, authState.passwordSettings)
                        }
                        else -> {}
                    }
                }, { error ->
                    val captchaError = error.isCaptchaError()
                    // processError repeats this captcha check, so the branch taken is the same
                    // either way.
                    if (captchaError) {
                        view.goToCaptcha(error.getCaptchaUrl())
                    } else if (!captchaError) {
                        processError(error)
                    }
                })
    }

    fun ordinaryCompleteConfirmPhone(code: String) {
        val rightCode = code.replace(" ", "")
        Timber.i("ConfirmationId: $confirmationId")
        // Success carries no value; the view is only told that the phone is confirmed.
        subscriptions += completeConfirmPhone.execute(CompleteConfirmPhone.Params(confirmationId!!, rightCode))
                .observeOn(uiScheduler)
                .subscribe({
                    view.onConfirmedPhone()
                }, { error ->
                    processError(error)
                })
    }

    /**
     * The confirmationId parameter shadows the field, so this flow does not need
     * startCompletePhone to have run.
     */
    fun loginBySmsCode(url: String, confirmationId: String, code: String) {
        Timber.i("I am here")
        val rightCode = code.replace(" ", "")
        subscriptions += loginBySmsCode.execute(LoginBySmsCode.Params(url, confirmationId, rightCode))
                .observeOn(uiScheduler)
                .subscribe({ it ->
                    if (it.first == null) {
                        downloadState()
                    } else {
                        view.goToEmailLogin()
                    }
                }, this::processError)

    }

    private fun downloadState() {
        subscriptions += downloadState.execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                    goToMain()
                }, { error ->
                    //При ошибках все равно заставляем пользователя зайти в программу, просто не показывать ошибку
                    goToMain()
                })
    }

    private fun goToMain() {
        // Content is shown again before the login is reported finished.
        view.showContent()
        view.onLoginFinished()
    }

    /**
     * Shared by the confirm and login flows. Example: a ServerError with message "неправильный
     * код" matches ERROR_INCORRECT_CODE ignoring case, so content is restored and the code field
     * is marked wrong; any other message, or a non-server error, goes to showError.
     */
    fun processError(error: Throwable) {
        Timber.e(error)
        val captchaError = error.isCaptchaError()
        if (captchaError) {
            view.goToCaptcha(error.getCaptchaUrl())
        } else if (!captchaError) {
            if (error is ServerError) {
                if (error.message.equals(ERROR_INCORRECT_CODE, true)) {
                    view.showContent()
                    view.enableCodeError(true)
                } else {
                    view.showError(error.message)
                }
            } else {
                view.showError(error.message)
            }
        }
    }
}
