/*
 * Runs the restore-password use case for a network URL and login. It delivers the result on the UI
 * scheduler to the View and keeps each subscription in the inherited subscriptions collection.
 */
package ru.brivavia.auth.restore

import io.reactivex.Scheduler

import ru.brivavia.auth.RestorePassword
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class RestorePasswordPresenter(
    private val view: View,
    private val restorePassword: RestorePassword,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    interface View {

        fun showSuccessRestoredDialog()

        fun showError(message: String?)
    }

    /**
     * Does nothing; work begins only when restorePassword is called.
     */
    override fun start() {

    }

    fun restorePassword(networkUrl: String, login: String) {
        subscriptions += restorePassword.execute(RestorePassword.Params(networkUrl, login))
            .observeOn(uiScheduler)
            .subscribe(
                {
                    view.showSuccessRestoredDialog()
                },
                {
                    // Logs the failure, then passes its message, which may be null, to the view.
                    Timber.e(it)
                    view.showError(it.message)
                }
            )
    }
}
