/*
 * A use case that takes a group id and returns the data source's Single saying whether that
 * group's notifications are enabled.
 */
package ru.brivavia.group.notifications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetGroupNotificationState(private val groupNotificationsDataSource: GroupNotificationsDataSource) :
    SingleUseCase<Boolean, Long>() {
    override fun execute(params: Long): Single<Boolean> =
        groupNotificationsDataSource.isNotificationForGroupEnabled(params)
}
