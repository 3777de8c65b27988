/*
 * Runs the email login screen. On start it loads any saved network and login into the form. A
 * login request strips spaces, calls LoginByEmail and branches on the returned AuthState: SMS
 * login opens phone login, ConfirmEmail opens the confirmation screen, and any other state
 * continues the home code login. That continuation saves the network and login, then downloads
 * state, then reports success. Failures show a wrong login or password message for invalid_grant,
 * or go through processError, which sends captcha errors to the captcha screen. Every subscription
 * is added to the inherited subscriptions.
 */
package ru.brivavia.auth.email

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.ContinueHomeCodeLogin
import ru.brivavia.auth.GetUserLoginData
import ru.brivavia.auth.HomeCodeHolder
import ru.brivavia.auth.LoginByEmail
import ru.brivavia.auth.SaveUserLoginData
import ru.brivavia.auth.UserLoginData
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.getCaptchaUrl
import ru.brivavia.data.network.isCaptchaError
import ru.brivavia.users.DownloadState
import ru.brivavia.utils.rx.UiThread
import ru.kingdom.R

import timber.log.Timber

class EmailLoginPresenter(
    val view: View,
    private val loginByEmail: LoginByEmail,
    private val downloadState: DownloadState,
    private val continueHomeCodeLogin: ContinueHomeCodeLogin,
    private val getUserLoginData: GetUserLoginData,
    private val saveUserLoginData: SaveUserLoginData,
    @param:UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {
    
    /**
     * Starts as MainApp.isMarka(). While it is true, login() only shows the email text and the
     * main view and returns without sending a request. switchSeen() clears it.
     */
    var shouldSeePopup: Boolean

    init {
        shouldSeePopup = MainApp.isMarka()
    }

    override fun start() {
        if (MainApp.isUley()) {
            view.hideForgetPassword()
        }
        // Calls the private no-argument method below, not the getUserLoginData property.
        getUserLoginData()
    }

    fun switchSeen() {
        shouldSeePopup = false
    }

    private fun getUserLoginData() {
        val subscriptions = subscriptions
        // A null result leaves the form as it is; otherwise the view gets the stored network
        // address and login. Errors go through processError, so a captcha error here also opens
        // the captcha screen.
        val disposable = getUserLoginData
            .execute(null)
            .observeOn(uiScheduler)
            .subscribe({ userLoginData: UserLoginData? ->
                userLoginData?.run { view.onLoginDataLoaded(netAddress, login) }
            }, this::processError)
        subscriptions += disposable
    }

    fun login(
        network: String, login: String,
        password: String, phone: String?
    ) {
        if (shouldSeePopup) {
            view.showEmailText()
            view.showMain()
            return
        }

        // Spaces are stripped from the network and phone, so "12 34" becomes "1234". This stripped
        // network is what gets saved later, while the login is used exactly as typed.
        val networkLocal = network.replace(" ", "")
        val phoneLocal = phone?.replace(" ", "")

        val subscriptions = subscriptions
        // The success value is destructured into an AuthState and a HomeCodeHolder. The holder is
        // only used when the state is neither LoginViaSms nor ConfirmEmail.
        val disposable = loginByEmail.execute(
            LoginByEmail.Params(networkLocal, login, password, phoneLocal)
        )

            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (first, second) ->
                when (first) {
                    is AuthState.LoginViaSms -> openSmsLogin()
                    is AuthState.ConfirmEmail -> {
                        view.goToEmailConfirmation(first.url, first.hash, login)
                    }
                    else -> continueHomeCodeLogin(second, networkLocal, login, phoneLocal)
                }
            }, { e: Throwable ->
                when {
                    // invalid_grant is matched regardless of case, so "INVALID_GRANT" also shows
                    // the wrong login or password message. It does not go through processError.
                    e is ServerError && e.errorType.equals("invalid_grant", ignoreCase = true) -> {
                        view.showError(R.string.email_login_error_wrong_login_or_pass)
                    }
                    e is RuntimeException -> processError(e)
                    else -> processError(e)
                }
            })

        subscriptions += disposable
    }

    private fun openSmsLogin() {
        view.goToPhoneLogin()
    }

    private fun continueHomeCodeLogin(
        result: HomeCodeHolder,
        networkLocal: String,
        login: String,
        phone: String?
    ) {
        val subscriptions = subscriptions
        // The save runs only after the home code step completes, so a failed continuation saves
        // nothing. The holder's code and uid must be non-null, since both are forced with !!.
        val disposable = continueHomeCodeLogin
            .execute(ContinueHomeCodeLogin.Params(result.code!!, result.uid!!, phone))
            .andThen(saveUserLoginData.execute(
                    SaveUserLoginData.Params(UserLoginData(networkLocal, login)))
            )
            .observeOn(uiScheduler)
            .subscribe({ this.downloadStatePlease() }, { e: Throwable ->
                when {
                    e is ServerError && e.errorType.equals("invalid_grant", ignoreCase = true) -> {
                        view.showError(R.string.email_login_error_wrong_login_or_pass)
                    }
                    e is RuntimeException -> processError(e)
                    else -> processError(e)
                }
            })
        subscriptions += disposable
    }

    private fun downloadStatePlease() {
        val subscriptions = subscriptions
        // Both success and error end in onLoginSuccess, so a failed state download does not stop
        // the login from finishing.
        val disposable = downloadState
            .execute(null)

            .observeOn(uiScheduler)
            .subscribe({ view.onLoginSuccess() }, { view.onLoginSuccess() })
        subscriptions += disposable
    }

    fun processError(error: Throwable) {
        Timber.e(error)

        // A captcha error opens the captcha screen with the URL taken from the error; any other
        // error shows its message, which may be null.
        val isCaptchaError = error.isCaptchaError()

        if (isCaptchaError) {
            view.goToCaptcha(error.getCaptchaUrl())
        }

        if (!isCaptchaError) {
            view.showError(error.message)
        }
    }

    interface View {
        fun onLoginSuccess()
        fun onLoginDataLoaded(network: String, login: String)
        fun showError(messageRes: Int)
        fun showError(message: String?)
        fun showNetError()
        fun goToEmailConfirmation(url: String, hash: String, email: String)
        fun goToCaptcha(url: String)
        fun showEmailText()
        fun showMain()
        fun hideHelp()
        fun hideForgetPassword()
        fun goToPhoneLogin()
    }
}
