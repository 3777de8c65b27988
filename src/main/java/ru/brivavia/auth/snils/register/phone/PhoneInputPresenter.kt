/*
 * Starts a SNILS registration or a SNILS password reset for a phone number and turns the resulting
 * auth state into View calls. Each request's subscription is added to the inherited subscriptions
 * collection. Results are observed on the Android main thread, so the View callbacks can update
 * the UI.
 */
package ru.brivavia.auth.snils.register.phone

import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.BeginResetPasswordWithSnils
import ru.brivavia.auth.BeginSnilsRegistration
import ru.brivavia.base.SubscriptionsPresenter
import timber.log.Timber

class PhoneInputPresenter(
        val view: View,
        val snils: String,
        private val isPasswordReset: Boolean,
        private val beginSnilsRegistration: BeginSnilsRegistration,
        private val beginPasswordReset: BeginResetPasswordWithSnils): SubscriptionsPresenter() {

    interface View {
        fun showLoading()
        fun goToConfirmation(confirmId: String, url: String)
        fun displayError(text: String)
        fun showMain()
    }

    override fun start() {}

    fun startRegistration(phoneNumber: String) {
        view.showLoading()
        val params = BeginSnilsRegistration.Params(snils, phoneNumber)
        val paramsForReset = BeginResetPasswordWithSnils.Params(snils, phoneNumber)
        // isPasswordReset chooses both the use case and its params, and it stays fixed for the
        // presenter's lifetime.
        val authState = if (isPasswordReset) beginPasswordReset.execute(paramsForReset) else beginSnilsRegistration.execute(params)

        subscriptions.plusAssign(authState.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Every successful state dismisses the loading view, but only the two
                    // confirmation states navigate; any other state leaves the user on the form.
                    view.showMain()
                    Timber.e("Class: ${it::class}")
                    when(it) {
                        is AuthState.ConfirmSnilsLoginRegistration -> view.goToConfirmation(it.confirmationId, it.url)
                        is AuthState.ConfirmSnilsPasswordReset -> view.goToConfirmation(it.confirmationId, it.url)
                        else -> {}
                    }
                }, {
                    Timber.e(it)
                    // A throwable without a message still switches to the error view, with empty
                    // text.
                    view.displayError(it.message ?: "")
                }
                ))
    }
}
