/*
 * Presenter that loads the companies for a phone number and starts SMS login for a chosen company,
 * delivering every result to the view on the UI scheduler. Each request first shows loading, shows
 * content on success, and sends failures through processError. Requests are kept in subscriptions
 * until stop disposes them.
 */
package ru.brivavia.auth.phone.companies

import io.reactivex.Scheduler

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.auth.GetAvailableCompanies
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.getCaptchaUrl
import ru.brivavia.data.network.isCaptchaError
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class SelectCompanyPresenter(val view: View,
                             private val getAvailableCompanies: GetAvailableCompanies,
                             private val loginByPhone: LoginByPhone,
                             @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {
    /**
     * Disposing pending requests keeps their callbacks from reaching a view that has gone away.
     */
    override fun stop() {
        subscriptions.clear()
    }

    override fun start() {
    }

    fun getCompanies(phoneNumber: String) {
        view.showLoading()
        // doOnSuccess runs before the subscriber, so the content view is visible by the time the
        // list arrives.
        subscriptions += getAvailableCompanies
                .execute(GetAvailableCompanies.Params(phoneNumber))
                .observeOn(uiScheduler)
                .doOnSuccess { view.showContent() }
                .subscribe(view::showCompanies, this::processError)
    }

    fun startLoginBySMS(number: String, companyNetwork: CompanyNetwork) {
        view.showLoading()
        subscriptions += loginByPhone
                .execute(LoginByPhone.Params(number, null, companyNetwork, MainApp.getVersion()))
                .observeOn(uiScheduler)
                .doOnSuccess { view.showContent() }
                .subscribe({
                    // Each auth state opens its own screen, and any other state leaves the content
                    // view showing.
                    when (it) {
                        is AuthState.GetToken -> view.goToCodeConfirmation(it.url, it.confirmationId)
                        is AuthState.RegisterUser -> view.goToRegister(it.phoneNumber, it.url)
                        is AuthState.GoToAcceptPolicy -> view.goToAcceptPolicy(it.phoneNumber, it.url)
                        is AuthState.ShowCaptcha -> view.goToCaptcha(it.url)
                        is AuthState.GoToBrowser -> view.showBrowserLink()
                        else -> {}
                    }
                }, this::processError)
    }

    fun processError(error: Throwable) {
        Timber.e(error)
        // A captcha error opens the captcha screen and shows no error text, while every other
        // error shows its message, which may be null.
        val isCaptchaError = error.isCaptchaError()
        if (isCaptchaError)
            view.goToCaptcha(error.getCaptchaUrl())
        if (!isCaptchaError)
            view.showError(error.message)
    }

    /**
     * Callbacks the presenter makes, all on the UI scheduler.
     */
    interface View {

        fun showLoading()

        fun showContent()

        fun showCompanies(companies: List<CompanyNetwork>)

        fun showError(message: String?)

        fun goToCaptcha(url: String)

        fun goToCodeConfirmation(url: String, confirmId: String)

        fun goToRegister(phoneNumber: String, url: String)

        fun goToAcceptPolicy(phoneNumber: String, url: String)

        fun showBrowserLink()
    }
}
