/*
 * Confirms the email code and then downloads the user state in one chain, observed on the main
 * thread. Success reports onLoginSuccess. Any failure goes to processError, which sends captcha
 * errors to the captcha screen and shows the message for all others. Each subscription is added to
 * subscriptions.
 */
package ru.brivavia.auth.confirmation

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.auth.ConfirmByEmail
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.getCaptchaUrl
import ru.brivavia.data.network.isCaptchaError
import ru.brivavia.users.DownloadState

import timber.log.Timber

class EmailConfirmationPresenter(val view: View,
                                 private val provideConfirmByEmail: ConfirmByEmail,
                                 private val downloadState: DownloadState)
    : SubscriptionsPresenter() {

    fun login(code: String, hash: String, email: String, url: String) {
        // andThen starts the download only after confirmation completes. If either step fails, the
        // rest is skipped and processError runs.
        subscriptions += provideConfirmByEmail.execute(ConfirmByEmail.Params(email, hash, url, code))
                .andThen(downloadState.execute(null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.onLoginSuccess()
                }, {
                    processError(it)
                })
    }

    interface View {
        fun goToCaptcha(url: String)
        fun onLoginSuccess()
        fun showError(message: String?)
        fun showError(messageRes: Int)

        fun showMain()
    }

    /**
     * Exactly one of goToCaptcha or showError is called. error.message may be null.
     */
    fun processError(error: Throwable) {
        Timber.e(error)
        val isCaptchaError = error.isCaptchaError()
        if (isCaptchaError)
            view.goToCaptcha(error.getCaptchaUrl())

        if (!isCaptchaError)
            view.showError(error.message)
    }

    /**
     * Nothing runs at start; work begins only when login is called.
     */
    override fun start() {}
}
