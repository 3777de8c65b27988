/*
 * Loads the agreement text and sends the user's acceptance down one of two paths, updated
 * agreement or registration, reporting progress through View. A successful load stores acceptUrl,
 * which the registration acceptance later sends, so that path depends on the text having loaded
 * first. Each request is observed on uiScheduler and added to subscriptions. Failures go through
 * processError.
 */
package ru.brivavia.agreement

import io.reactivex.Scheduler

import ru.brivavia.auth.AcceptRegistrationAgreement
import ru.brivavia.auth.AcceptUpdatedAgreement
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.GetAgreementText
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.getCaptchaUrl
import ru.brivavia.data.network.isCaptchaError
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class AgreementPresenter(private val view: View, private val getAgreementText: GetAgreementText,
                         private val acceptAgreement: AcceptUpdatedAgreement,
                         private val acceptRegistrationAgreement: AcceptRegistrationAgreement,
                         @UiThread private val uiScheduler: Scheduler,
                         private val phoneNumber: String?, private val nextStepUrl: String?) : SubscriptionsPresenter() {

    /**
     * Set only when the text loads successfully. Reading it earlier throws
     * UninitializedPropertyAccessException; the activity keeps the accept button hidden until text
     * is shown.
     */
    private lateinit var acceptRegistrationUrl: String

    override fun start() {
        getAgreementText()
    }

    fun getAgreementText() {
        view.showLoading()
        // nextStepUrl may be null here, as it is for the updated-agreement case.
        subscriptions plusAssign getAgreementText.execute(GetAgreementText.Params(nextStepUrl))
                .observeOn(uiScheduler)
                .doOnSuccess { _ ->
                    view.showContent()
                }
                .subscribe({ acceptRules ->
                    acceptRegistrationUrl = acceptRules.acceptUrl
                    view.showAgreementText(acceptRules.agreementTitle, acceptRules.agreementText)
                }, ::processError)
    }

    fun acceptAgreement() {
        view.showLoading()
        // Registration acceptance needs both values from the intent. Otherwise the general
        // updated-agreement request is sent.
        if (nextStepUrl != null && phoneNumber != null) {
            acceptRegistrationAgreement(phoneNumber)
        } else {
            acceptUpdatedAgreement()
        }
    }

    private fun acceptUpdatedAgreement() {
        // Runs with null params. On completion the content is shown and the view closes itself.
        subscriptions plusAssign acceptAgreement.execute(null)
                .observeOn(uiScheduler)
                .doOnComplete { view.showContent() }
                .subscribe(
                        view::closeAgreement,
                        ::processError
                )
    }

    private fun acceptRegistrationAgreement(phoneNumber: String) {
        // Sends the phone number together with the acceptUrl stored by the last successful
        // getAgreementText.
        subscriptions plusAssign acceptRegistrationAgreement.execute(AcceptRegistrationAgreement.Params(phoneNumber, acceptRegistrationUrl))
                .observeOn(uiScheduler)
                .doOnSuccess { _ ->
                    view.showContent()
                }
                .subscribe(
                        { authState ->
                            when (authState) {
                                is AuthState.RegisterUser -> view.goToRegister(authState.phoneNumber, authState.url)
                                is AuthState.SkipRegistration -> view.goSignUpExisting(authState.phoneNumber, authState.url, true)
                                is AuthState.ShowCaptcha -> view.goToCaptcha(authState.url)
                                else -> {}
                            }
                        },
                        ::processError
                )
    }

    /**
     * Captcha errors divert to the captcha screen using the URL carried by the error. Any other
     * error shows its message, which may be null.
     */
    fun processError(error: Throwable) {
        Timber.e(error)
        when (error.isCaptchaError()) {
            true -> view.goToCaptcha(error.getCaptchaUrl())
            else -> view.showError(error.message)
        }
    }

    interface View {

        fun showLoading()
        fun showContent()
        fun showError(message: String?)
        fun showAgreementText(title: String, content: String)
        fun goToRegister(phoneNumber: String, url: String)
        fun goSignUpExisting(phoneNumber: String, url: String, policyAccepted: Boolean?)
        fun closeAgreement()
        fun goToCaptcha(url: String)
    }
}
