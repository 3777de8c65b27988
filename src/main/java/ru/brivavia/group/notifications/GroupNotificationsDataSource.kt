/*
 * The contract for blocking, unblocking and querying notifications by group id, plus clearing, all
 * returned as Rx types.
 */
package ru.brivavia.group.notifications

import io.reactivex.Completable
import io.reactivex.Single

interface GroupNotificationsDataSource {
    fun blockNotifications(groupId: Long): Completable
    fun unBlockNotifications(groupId: Long): Completable
    fun isNotificationForGroupEnabled(groupId: Long): Single<Boolean>
    fun clear(): Completable
}
