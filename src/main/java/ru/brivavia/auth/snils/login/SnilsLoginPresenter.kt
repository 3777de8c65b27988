/*
 * Logs the user in with a SNILS and password, then downloads state, and reports each step to its
 * View on the Android main thread. The login runs first; only after it succeeds does the state
 * download start, and its success and its failure both end in onLoginSuccess. Both subscriptions
 * are added to the inherited subscriptions holder.
 */
package ru.brivavia.auth.snils.login

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.auth.LoginBySnilsPassword
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.DownloadState

import timber.log.Timber

class SnilsLoginPresenter(
    val view: View,
    private val loginBySnilsPassword: LoginBySnilsPassword,
    private val downloadState: DownloadState
) : SubscriptionsPresenter() {

    interface View {
        fun onLoginSuccess()
        fun displayError(text: String)
        fun goToMainScreen()

        fun showLoading()
        fun showMain()
    }

    /**
     * Empty, though SnilsLoginActivity still calls it in onCreate.
     */
    override fun start() {

    }

    // A failed state download still lets the user into the app
    private fun downloadStatePlease() {
        // Called with null as its argument; the outcome is ignored, since both branches lead on.
        subscriptions += downloadState.execute(null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                view.onLoginSuccess()
            }, {
                view.onLoginSuccess()
            })
    }

    fun login(login: String, password: String) {
        view.showLoading()

        // A login error ends in displayError, with an empty string when the throwable has no
        // message.
        subscriptions += loginBySnilsPassword
            .execute(LoginBySnilsPassword.Params(login, password))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The download is chained here, so onLoginSuccess fires only after it finishes.
                downloadStatePlease()
            }, {
                Timber.e(it)
                view.displayError(it.message ?: "")
            })
    }

    fun clearSnils(text: String): String {
        return text.filter { it.isDigit() }
    }
}
