/*
 * Drives the notifications screen. start loads the stored list, fetching from the server first
 * when storage is empty, and reloads whenever the unread count emits. It also clears this app's
 * status-bar notifications. Results reach the View on uiScheduler: photo URLs are prefetched, the
 * list is saved through NotificationsBase and then shown. Errors are logged and passed to
 * showError. Every Rx subscription is added to the inherited subscriptions collection.
 */
package ru.brivavia.main.notifications

import android.app.NotificationManager
import io.reactivex.Scheduler
import io.reactivex.Single
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.databases.NotificationsBase
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetMessengerPackage
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.notifications.LoadNotifications
import ru.brivavia.notifications.Notification
import ru.brivavia.notifications.ObserveUnreadNotificationsCount
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class NotificationsPresenter(
    val view: View,
    private val loadNotifications: LoadNotifications,
    private val fetchNotifications: FetchNotifications,
    private val observeUnreadNotificationsCount: ObserveUnreadNotificationsCount,
    private val checkIsMessengerInstalled: CheckIsMessengerInstalled,
    private val getMessengerPackage: GetMessengerPackage,
    @UiThread private val uiScheduler: Scheduler,
    private val manager: NotificationManager
) : SubscriptionsPresenter() {
    interface View {
        fun showError(msg: String?)
        fun showProgress()
        fun hideProgress()
        fun onLoaded(notifications: List<Notification>)
        fun onRead(notification: Notification)
        fun gotoMessengerTab()
        fun openMessenger(packageName: String)
        fun prefetch(urls: List<String?>)
    }

    private val notificationsBase = NotificationsBase()

    override fun start() {
        load()
        subscribeToNotificationCount()
        // Runs after both subscriptions are set up; cancelAll removes the notifications this app
        // has posted, so opening the screen clears them.
        clear()
    }

    fun clear() {
        manager.cancelAll()
    }

    fun prefetch(notifications: List<Notification>) {
        // A notification without a photo maps to null, so the URL list keeps one entry per
        // notification, in the same order.
        val urls = notifications.map { it.photo?.maxAvailable }
        view.prefetch(urls)
    }

    private fun load() {
        view.showProgress()
        subscriptions += loadNotifications.execute(null)
            .flatMap { n ->
                // Nothing stored locally yet: fetch from the server and load again
                if (n.isEmpty()) {
                    Timber.i("T is empty")
                    // andThen subscribes to the second load only after the fetch completes, so a
                    // failed fetch skips it and goes to processError. If storage is still empty
                    // afterwards, the empty list is delivered and no further fetch is made.
                    fetchNotifications.execute(null)
                        .andThen(loadNotifications.execute(null))
                } else {
                    Timber.i("T is not empty")
                    Single.just(n)
                }
            }
            .observeOn(uiScheduler)
            .doOnSuccess { view.hideProgress() }
            .doOnError { view.hideProgress() }
            .subscribe({
                prefetch(it)
                notificationsBase.saveResponse(it).subscribe();
                view.onLoaded (it)
            }, ::processError)
    }

    private fun subscribeToNotificationCount() {
        subscriptions +=
                observeUnreadNotificationsCount.execute(null)
                    .observeOn(uiScheduler)
                    .subscribe {
                        // Each emitted count reruns the whole load, which shows progress again and
                        // prefetches photos again.
                        load()
                    }
    }

    private fun processError(t: Throwable) {
        Timber.e(t)
        view.showError(t.message)
    }

    fun refresh() {
        // Unlike load, this always fetches from the server first, even when local data exists,
        // then reads the stored list back.
        subscriptions +=
            fetchNotifications.execute(null)
                .andThen(loadNotifications.execute(null))
                .observeOn(uiScheduler)
                .doOnSuccess { view.hideProgress() }
                .doOnError { view.hideProgress() }
                .subscribe({notificationsBase.saveResponse(it).subscribe(); view.onLoaded(it) }, ::processError)
    }

    fun open(notification: Notification) {
        view.onRead(notification)
    }

    fun onPrivateMessageClick() {
        subscriptions += checkIsMessengerInstalled.execute(null)
            .observeOn(uiScheduler)
            .subscribe({
                // A true result opens the external messenger and false calls gotoMessengerTab; an
                // error is only logged, and the view is not told.
                if (it)
                    openMessenger()
                else
                    view.gotoMessengerTab()
            }, {
                Timber.e(it)
            })
    }

    private fun openMessenger() {
        subscriptions += getMessengerPackage.execute(null)
            .subscribe({ view.openMessenger(it) }, { Timber.e(it) })
    }
}
