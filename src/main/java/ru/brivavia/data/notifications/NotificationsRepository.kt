/*
 * Keeps an in-memory cache of the latest notifications loaded from the REST service, derives the
 * unread count from it, and pushes count changes to subscribers of observeUnreadCount. fetch
 * requests a fixed-size page and hands the response to save, which maps it into Notification
 * objects and invokes the registered count listeners. The other methods send read marks, device
 * tokens and push settings to the service, and store a device-registered flag in
 * SharedPreferences.
 */
package ru.brivavia.data.notifications

import android.content.SharedPreferences
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import ru.brivavia.Image
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.DateTimeParser
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.NotificationsService
import ru.brivavia.network.response.notifications.NotificationListResponse
import ru.brivavia.network.response.notifications.PushSettingsResponse
import ru.brivavia.notifications.Notification
import ru.brivavia.notifications.NotificationsDataSource
import ru.brivavia.notifications.PushSettings
import timber.log.Timber

class NotificationsRepository(
    private val rxSchedulers: RxSchedulers,
    private val prefs: SharedPreferences
) : NotificationsDataSource {

    private val notificationService =
        RestApi.createService(NotificationsService::class.java)
    /**
     * Replaced as a whole by save and clear, never changed in place; load returns it as is, so it
     * is empty until a fetch succeeds.
     */
    private var notifications: List<Notification> = Collections.emptyList()
    /**
     * A copy-on-write list, so subscriptions can be added or disposed while save is iterating over
     * the listeners.
     */
    private val countListeners = CopyOnWriteArrayList<(Int) -> Unit>()
    private val dateParser = DateTimeParser()

    /**
     * Computed from the cached page on every access, not taken from the server's total.
     */
    override val unreadCount: Int
        get() = notifications
            .filter { !it.isRead }
            .size

    override fun load(): Single<List<Notification>> =
        Single.fromCallable { notifications }

    override fun fetch(): Completable =
        Completable.fromSingle(
            RestApi
                .prepareRequest(notificationService.getLast(DEFAULT_COUNT))
                .doOnSuccess { notifications -> save(notifications) }
                .doOnError { err -> Timber.e(err) }
                .subscribeOn(rxSchedulers.io)
        )

    private fun save(notifications: NotificationListResponse) {
        // Read before the cache is replaced, so it holds the unread count of the previous page.
        val count = unreadCount
        this.notifications = notifications
            .notifications
            .map {
                Notification(
                    id = it.id,
                    modificationDate = dateParser.toLocalDate(it.last_modified_at),
                    isRead = it.is_read,
                    messageHtml = it.body_html,
                    url = it.web_url,
                    photo = Image(
                        thumb = it.url_photo,
                        thumbX2 = it.url_photo_x2,
                        large = null
                    ),
                    type = it.type,
                    gotoId = it.goto_id
                )
            }

        // The server's total is compared with the old cached count, but listeners receive
        // unreadCount from the new page. Example: 3 unread before, server total 5 and 4 unread in
        // the new page means listeners get 4; a server total of 3 means no call at all.
        val currentCount = notifications.total_unread_count
        if (currentCount == count) return

        countListeners
            .forEach {
                it.invoke(unreadCount)
            }
    }

    /**
     * Only the server is told; the cached isRead flags stay as they are until the next fetch. An
     * empty vararg sends an empty id list.
     */
    override fun read(vararg notifications: Notification): Completable {
        val notificationsIds = notifications.map { it.id }
        return Completable.fromSingle(
            RestApi
                .prepareRequest(notificationService.markAsRead(notificationsIds))
                .subscribeOn(rxSchedulers.io)
        )
    }

    /**
     * Count listeners are not invoked here, so observers keep their last value.
     */
    override fun clear(): Completable = Completable.fromCallable {
        this.notifications = Collections.emptyList()
        true
    }

    override fun registerDevice(token: String): Completable {
        return Completable.fromSingle(
            RestApi
                .prepareRequest(notificationService.registerToken(token))
                .subscribeOn(rxSchedulers.io)
        )
    }

    /**
     * Tasks.await blocks, so the chain runs on the io scheduler. If the instance id cannot be
     * obtained, it completes without calling the server.
     */
    override fun unregisterDevice(): Completable =
        Single.just(FirebaseInstanceId.getInstance().instanceId)
            .flatMapCompletable { getToken ->
                val result = runCatching { Tasks.await(getToken) }.getOrNull()
                if (result == null) {
                    Completable.complete()
                } else {
                    result.let {
                        Completable.fromSingle(
                            RestApi.prepareRequest(notificationService.unregisterToken(it.token))
                        )
                            .onErrorResumeNext {
                                Completable.fromAction {
                                    FirebaseInstanceId.getInstance().deleteInstanceId()
                                }
                            }
                    }
                }
            }
            .subscribeOn(rxSchedulers.io)

    /**
     * Each subscription adds its own listener and removes it on dispose. Nothing is emitted until
     * the next count change in save.
     */
    override fun observeUnreadCount(): Observable<Int> =
        Observable.create { emitter ->
            val function: (Int) -> Unit = { count: Int ->
                emitter.onNext(count)
            }
            countListeners.add(function)
            emitter.setCancellable {
                countListeners.remove(function)
            }
        }

    override fun isDeviceRegistered(): Single<Boolean> =
        Single.fromCallable { prefs.getBoolean(IS_DEVICE_REGISTERED, false) }

    override fun setDeviceRegisteredStatus(isRegistered: Boolean): Completable =
        Completable.fromCallable {
            // commit writes synchronously on whatever thread subscribes, since this Completable
            // has no subscribeOn.
            prefs.edit().putBoolean(IS_DEVICE_REGISTERED, isRegistered).commit()
        }

    override fun getPushSettings(): Single<PushSettings> {
        return RestApi
            .prepareRequest(notificationService.getPushNotificationsSettings())
            .subscribeOn(rxSchedulers.io)
            .map(PushSettingsResponse::settings)
    }

    override fun setPushSettings(
        postReply: Boolean?,
        commentedPost: Boolean?,
        commentLike: Boolean?,
        postLike: Boolean?,
        commentHelpful: Boolean?,
        commentMentioned: Boolean?,
        postMentioned: Boolean?,
        addToGroup: Boolean?,
        inviteToGroup: Boolean?,
        newFollower: Boolean?
    ): Completable {
        // Null arguments are passed to the service unchanged. This one subscribes on
        // Schedulers.io() rather than the injected rxSchedulers.
        return Completable.fromSingle(
            RestApi
                .prepareRequest(
                    notificationService.setPushNotificationsSettings(
                        postReply,
                        commentedPost,
                        commentLike,
                        postLike,
                        commentHelpful,
                        commentMentioned,
                        postMentioned,
                        addToGroup,
                        inviteToGroup,
                        newFollower
                    )
                )
        )
            .subscribeOn(Schedulers.io())
    }

    private companion object {
        /**
         * Number of notifications requested by fetch, and so the most the cache can hold.
         */
        private const val DEFAULT_COUNT = 20
        private const val IS_DEVICE_REGISTERED = "IS_DEVICE_REGISTERED"
    }
}
