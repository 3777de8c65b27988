/*
 * Turns the sign-up form values into RegisterUser.Params, runs the RegisterUser use case and turns
 * each AuthState it emits into a call on View. Results and errors are moved onto the UI scheduler
 * before they reach the view. Each request's subscription is added to subscriptions. start does
 * nothing, so work begins only when register is called.
 */
package ru.brivavia.auth.signup

import io.reactivex.Scheduler
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.RegisterUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

class RegisterUserPresenter(
    val view: View,
    private val registerUser: RegisterUser,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Matches runs of non-digits, so "+7 (900) 123-45-67" becomes "79001234567" before sending.
     */
    private val numberFormatRegex = Regex("\\D+")


    fun register(
        url: String,
        phoneNumber: String,
        name: String,
        lastName: String,
        position: String,
        subDivision: String,
        policyAccepted: Boolean
    ) {
        // observeOn comes before subscribe, so both the success handler and processError run on
        // uiScheduler.
        subscriptions.plusAssign(
            registerUser
                .execute(
                    RegisterUser.Params(
                        url = url,
                        phoneNumber = phoneNumber.replace(numberFormatRegex, ""),
                        name = name,
                        surname = lastName,
                        position = position,
                        subdivision = subDivision,
                        // An unaccepted policy is not sent at all
                        policyAccepted = if (policyAccepted == false) null
                        else policyAccepted,
                        versionName = MainApp.getVersion()
                    )
                )
                .observeOn(uiScheduler)
                .subscribe(
                    {
                        // Any other AuthState is ignored, so the view stays in its loading state.
                        when (it) {
                            is AuthState.ShowCaptcha -> view.goToCaptcha(it.url)
                            is AuthState.GetToken -> {
                                view.goToCodeConfirmation(it.url, it.confirmationId)
                            }
                            else -> {}
                        }
                    },
                    this::processError
                )
        )
    }

    fun processError(error: Throwable) {
        // The message may be null; it is passed on as is and shown as the error text.
        view.showError(error.message)
    }

    override fun start() {}

    interface View {
        fun goToCaptcha(url: String)
        fun goToCodeConfirmation(url: String, confirmId: String)
        fun showError(message: String?)
    }
}
