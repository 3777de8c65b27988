/*
 * Drives a phone-number login screen: it strips spaces from the entered number, runs the login or
 * existing-user sign-up use case, and turns the outcome into navigation on the View. Both calls
 * switch to the UI scheduler, send results to handler and failures to processError, and add their
 * subscription to the inherited subscriptions. start shows a notice popup only when
 * MainApp.isMarka() is true. A captcha can come as an AuthState.ShowCaptcha or as an error that
 * isCaptchaError recognises, and both open the captcha screen.
 */
package ru.brivavia.auth.phone

import io.reactivex.Scheduler

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.SignUpExisting
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.getCaptchaUrl
import ru.brivavia.data.network.isCaptchaError
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class PhoneLoginPresenter(
    private val view: View,
    private val loginByPhone: LoginByPhone,
    private val signUpExisting: SignUpExisting,
    private val networkSettings: NetworkSettings,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Screen contract; calls made from handler and processError arrive on uiScheduler.
     */
    interface View {
        fun openExplanation()
        fun openProblemExplanation()
        fun openFeedback()

        fun goToCreateCompany(phoneNumber: String, url: String)
        fun goToRegister(phoneNumber: String, url: String)
        fun goToAcceptPolicy(phoneNumber: String, url: String)
        fun goToChooseCompany(phoneNumber: String)
        fun goToCodeConfirmation(url:String, confirmId: String)

        fun showError(message: String?)
        fun hideHelp()
        fun showNotRegisteredText()
        fun showInteractionNoticePopup()
        fun goToCaptcha(url: String)
    }

    override fun start() {
        if(MainApp.isMarka()) {
            view.showInteractionNoticePopup()
        }
    }

    // The test phone number switches the app to the test server
    private fun checkIfTestUrl(number: String) {
        Timber.i("Number: $number, test: +70000000000, is_test: ${number == "+70000000000"}")
        // Spaces are stripped first, so "+7 000 000 00 00" also matches.
        if(number.replace(" ", "") == "+70000000000") {
            networkSettings.baseUrl = "https://test-server.example/net_home/"
        }
    }

    fun login(number: String) {
        // Only spaces are removed: "+7 (900) 123" becomes "+7(900)123".
        val filteredNumber = number.replace(" ", "")
        // Gets the raw number because it strips spaces itself, and runs before the request so the
        // base URL is already switched when the login call is built.
        checkIfTestUrl(number)
        subscriptions += loginByPhone.execute(LoginByPhone.Params(filteredNumber, null, null, MainApp.getVersion()))
            .observeOn(uiScheduler)
            .subscribe(this::handler, this::processError)
    }

    fun signupExisting(number: String, url: String, policyAccepted: Boolean) {
        val filteredNumber = number.replace(" ", "")
        // Unlike login, this does not check for the test number.
        subscriptions += signUpExisting.execute(SignUpExisting.Params(filteredNumber, policyAccepted, url, versionName = MainApp.getVersion()))
            .observeOn(uiScheduler)
            .subscribe(this::handler, this::processError)
    }

    /**
     * Maps each AuthState subtype to exactly one View call; unmatched subtypes fall through to
     * else and change nothing.
     */
    private fun handler(it: AuthState) {
        Timber.i("AuthState: $it")
        when (it) {
            is AuthState.ChoseCompany -> {
                view.goToChooseCompany(it.phoneNumber)
            }
            is AuthState.RegisterUser -> {
                view.goToRegister(it.phoneNumber, it.url)
            }
            is AuthState.GetToken -> {
                view.goToCodeConfirmation(it.url, it.confirmationId)
            }
            is AuthState.CreateCompany -> {
                view.goToCreateCompany(it.phoneNumber, it.url)
            }
            is AuthState.GoToAcceptPolicy -> {
                view.goToAcceptPolicy(it.phoneNumber, it.url)
            }
            is AuthState.ShowNotRegisteredText -> {
                view.showNotRegisteredText()
            }
            is AuthState.ShowCaptcha -> {
                view.goToCaptcha(it.url)
            }
            // The other states have no screen here.
            else -> {}
        }
    }

    fun processError(error: Throwable) {
        Timber.e(error)
        if (error.isCaptchaError()) {
            view.goToCaptcha(error.getCaptchaUrl())
        } else {
            // The message can be null, which showError accepts.
            view.showError(error.message)
        }
    }
}
