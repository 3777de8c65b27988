/*
 * Supplies CloudMessagingService with the data it needs to decide on push notifications. Most
 * methods block on RxJava use cases on the caller's thread and call back into View synchronously.
 * loadNotificationData zips settings with the offline user before handing both to onDataLoaded,
 * and checkGroupId chooses between prepareNotification and a plain fetch. Errors in these paths
 * are logged and swallowed. increaseSavedMessengerPushes is the one asynchronous path: it
 * schedules a read-increment-write of the stored counter.
 */
package ru.brivavia.firebase

import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.RxSchedulers
import ru.brivavia.group.notifications.GetGroupNotificationState
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.messenger.SavedPushes
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class NotificationPresenter(
        private val view: View,
        private val isLoggedIn: CheckUserLoggedIn,
        private val getAllSettingsUseCase: GetAllSettingsUseCase,
        private val getMyOfflineUser: GetMyOfflineUser,
        private val fetchNotifications: FetchNotifications,
        private val getGroupNotificationState: GetGroupNotificationState,
        private val getSavedMessengerPushes: GetSavedMessengerPushes,
        private val saveMessengerPushes: SaveMessengerPushes,
        private val rxSchedulers: RxSchedulers,
        @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Both callbacks run on whichever thread called the presenter method that triggers them.
     */
    interface View {
        fun onDataLoaded(settings: AllSettings, myUser: User, remoteMessage: RemoteMessage?)
        fun prepareNotification(data: MutableMap<String, String>, settings: AllSettings)
    }

    fun isUserLoggedIn(): Boolean {
        // This call is not wrapped in try, so an error from the use case is thrown into
        // onMessageReceived.
        return isLoggedIn.execute(null).blockingGet()
    }

    fun loadNotificationData(remoteMessage: RemoteMessage?) {
        try {
            // zip waits for both results; if either fails, blockingGet throws and onDataLoaded is
            // skipped.
            val pair = Single.zip(
                    getAllSettingsUseCase.execute(null),
                    getMyOfflineUser.execute(null),
                    BiFunction<AllSettings, User, Pair<AllSettings, User>> {
                        settings: AllSettings, myUser: User -> settings to myUser }
            ).blockingGet()
            view.onDataLoaded(pair.first, pair.second, remoteMessage)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun fetchNotifications() {
        try {
            fetchNotifications.execute(null).blockingAwait()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun checkGroupId(groupId: Long, data: MutableMap<String, String>, settings: AllSettings) {
        try {
            // A group with notifications off gets no notification, but notifications are still
            // fetched.
            val isNotificationForGroupEnabled = getGroupNotificationState.execute(groupId)
                    .blockingGet()
            if (isNotificationForGroupEnabled) {
                view.prepareNotification(data, settings)
            } else {
                fetchNotifications()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Reads the saved count and stores it plus one, for example 3 becoming 4; the call returns
     * before the write finishes, and failures are only logged.
     */
    fun increaseSavedMessengerPushes() {
        getSavedMessengerPushes.execute(null)
                .observeOn(rxSchedulers.io)
                .subscribeOn(uiScheduler)
                .flatMapCompletable {
                    savedPushes -> saveMessengerPushes.execute(SaveMessengerPushes.Params(
                    SavedPushes(savedPushes.count + 1))) }
                .subscribe({

                }, { error -> Timber.e(error) })
    }

    /**
     * Nothing runs on start; all work is triggered by the service's calls.
     */
    override fun start() {
    }

}
