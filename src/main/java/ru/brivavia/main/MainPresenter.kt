package ru.brivavia.main

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.feed.GetLastChosenFeed
import ru.brivavia.feed.SaveLastChosenFeed
import ru.brivavia.main.popups.GooglePlayController
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetMessengerPackage
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.GetUnreadMessages
import ru.brivavia.messenger.ObserveUnreadMessengerNotificationsCount
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.MessageReadEvent
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.notifications.GetUnreadNotificationsCount
import ru.brivavia.notifications.ObserveUnreadNotificationsCount
import ru.brivavia.notifications.ReadAllNotification
import ru.brivavia.utils.RxBus
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Presenter of the main screen: the badges of the notifications and messenger tabs, reading all
 * notifications once their page is open, and the last chosen page.
 */
class MainPresenter(
        private val view: View,
        private val getUnreadNotificationsCount: GetUnreadNotificationsCount,
        private val observeUnreadNotificationsCount: ObserveUnreadNotificationsCount,
        private val readAllNotification: ReadAllNotification,
        private val fetchNotifications: FetchNotifications,
        private val checkIsMessengerInstalled: CheckIsMessengerInstalled,
        private val getSavedMessengerPushes: GetSavedMessengerPushes,
        private val getMessengerPackage: GetMessengerPackage,
        private val saveMessengerPushes: SaveMessengerPushes,
        private val observeUnreadMessengerNotificationsCount: ObserveUnreadMessengerNotificationsCount,
        private val getLastChosenFeed: GetLastChosenFeed,
        private val saveLastChosenFeed: SaveLastChosenFeed,
        private val googlePlayController: GooglePlayController,
        private val networkSettings: NetworkSettings,
        private val getUnreadMessages: GetUnreadMessages,
        private val authDataSource: AuthDataSource,
        @UiThread private val uiScheduler: Scheduler,
        private val globalBus: RxBus<Any>
) : SubscriptionsPresenter() {

    interface View {
        fun setPosition(data: Int)
        fun openMessenger(packageName: String)
        fun showNotificationCount(count: Int)
        fun showMessengerNotificationCount(count: Int)
        fun showProgress()
        fun hideProgress()
    }

    companion object {
        /**
         * How long the notifications page stays open before everything on it is marked read.
         */
        const val READ_ALL_TIMEOUT_MS = 2000L
        private const val DEFAULT_FEED = 0
    }

    private var readAll: Disposable? = null

    override fun start() {
        restoreLastChosenFeed()
        showNotificationCount()
        showMessengerCount()
        googlePlayController.showPopupIfNeeded()
    }

    /**
     * The screen opens on the default feed itself, so only another saved one moves the pager; a page
     * the screen was opened on (the messenger tab) stays.
     */
    private fun restoreLastChosenFeed() {
        subscriptions += getLastChosenFeed.execute(GetLastChosenFeed.Params(DEFAULT_FEED))
                .filter { it != DEFAULT_FEED }
                .observeOn(uiScheduler)
                .subscribe({ view.setPosition(it) }, { Timber.e(it) })
    }

    fun saveLastChosenFeed(position: Int) {
        subscriptions += saveLastChosenFeed.execute(SaveLastChosenFeed.Params(position))
                .subscribe({ Timber.i("Last chosen feed: $position") }, { Timber.e(it) })
    }

    private fun showNotificationCount() {
        subscriptions += getUnreadNotificationsCount.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ view.showNotificationCount(it) }, { Timber.e(it) })
        subscriptions += observeUnreadNotificationsCount.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ view.showNotificationCount(it) }, { Timber.e(it) })
    }

    /**
     * With a chat server (apiUrl set) the badge counts the chats with unread messages, recounted on
     * every new or read message from the hub; otherwise it counts the pushes the companion messenger
     * got since it was last opened.
     */
    private fun showMessengerCount() {
        if (networkSettings.apiUrl != null) {
            loadUnreadChats()
            subscriptions += globalBus.observeEvents(MessageModel::class.java)
                    .mergeWith(globalBus.observeEvents(MessageReadEvent::class.java))
                    .subscribe({ loadUnreadChats() }, { Timber.e(it) })
        } else {
            subscriptions += checkIsMessengerInstalled.execute(null)
                    .filter { it }
                    .flatMapSingle { getSavedMessengerPushes.execute(null) }
                    .observeOn(uiScheduler)
                    .subscribe({ view.showMessengerNotificationCount(it.count) }, { Timber.e(it) })
            subscriptions += observeUnreadMessengerNotificationsCount.execute(null)
                    .observeOn(uiScheduler)
                    .subscribe({ view.showMessengerNotificationCount(it) }, { Timber.e(it) })
        }
    }

    private fun loadUnreadChats() {
        subscriptions += authDataSource.isLogged()
                .filter { it }
                .flatMapSingle { getUnreadMessages.execute(null) }
                .observeOn(uiScheduler)
                .subscribe({ view.showMessengerNotificationCount(it.size) }, { Timber.e(it) })
    }

    fun fetchNotifications() {
        subscriptions += fetchNotifications.execute(null)
                .subscribe({ Timber.i("Notifications fetched") }, { Timber.e(it) })
    }

    /**
     * Marks every unread notification read once the page has stayed open for READ_ALL_TIMEOUT_MS;
     * the counter then reaches the badge through observeUnreadNotificationsCount. Leaving the page
     * earlier calls cancelReadAllNotifications.
     */
    fun readAllNotificationsAfterTimeout() {
        readAll?.dispose()
        readAll = readAllNotification.execute(null)
                .delaySubscription(READ_ALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .subscribe({ Timber.i("All notifications read") }, { Timber.e(it) })
        subscriptions += readAll!!
    }

    fun cancelReadAllNotifications() {
        readAll?.dispose()
    }
}
