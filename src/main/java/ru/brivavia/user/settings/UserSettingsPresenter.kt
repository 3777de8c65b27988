/*
 * Logs the user out with a loading state shown meanwhile. start does nothing, so logout happens
 * only when logout() is called.
 */
package ru.brivavia.user.settings

import io.reactivex.Scheduler

import ru.brivavia.auth.Logout
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

class UserSettingsPresenter(
    private val view: View,
    private val logout: Logout,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    fun logout() {
        view.showLoading()

        val subscription = logout.execute(null)
            .observeOn(uiScheduler)
            .doAfterTerminate { view.showContent() }
            .subscribe({ view.onLoggedOut() }, { })

        subscriptions += subscription
    }

    override fun start() {
        //no-op
    }


    interface View {

        fun showLoading()

        fun showContent()

        fun onLoggedOut()

    }
}
