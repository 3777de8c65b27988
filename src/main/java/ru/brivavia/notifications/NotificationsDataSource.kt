/*
 * Contract for notification storage and push-device registration that the use cases in this
 * package delegate to. Reads return Single or Observable, and writes return Completable. Only
 * unreadCount is a plain synchronous value.
 */
package ru.brivavia.notifications

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface NotificationsDataSource {

    fun observeUnreadCount(): Observable<Int>

    val unreadCount: Int

    fun fetch(): Completable

    fun load(): Single<List<Notification>>

    /**
     * The vararg form lets a caller mark one or several notifications as read in a single call.
     */
    fun read(vararg notifications: Notification): Completable

    fun clear(): Completable

    fun registerDevice(token: String): Completable

    fun unregisterDevice(): Completable

    fun isDeviceRegistered(): Single<Boolean>

    fun setDeviceRegisteredStatus(isRegistered: Boolean): Completable

    fun getPushSettings(): Single<PushSettings>

    fun setPushSettings(postReply: Boolean?, commentedPost: Boolean?, commentLike: Boolean?, postLike: Boolean?, commentHelpful: Boolean?, commentMentioned: Boolean?, postMentioned: Boolean?, addToGroup: Boolean?, inviteToGroup: Boolean?, newFollower: Boolean?): Completable
}
