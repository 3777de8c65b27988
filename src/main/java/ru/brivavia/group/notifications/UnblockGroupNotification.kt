/*
 * A use case that takes a group id and returns the data source's Completable that unblocks that
 * group's notifications.
 */
package ru.brivavia.group.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class UnblockGroupNotification(private val groupNotificationsDataSource: GroupNotificationsDataSource) :
    CompletableUseCase<Long>() {
    override fun execute(params: Long): Completable =
        groupNotificationsDataSource.unBlockNotifications(params)
}
