/*
 * Marks one notification as read and emits a local copy with isRead set to true, without reloading
 * it from the source.
 */
package ru.brivavia.notifications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class ReadNotification(private val notificationsDataSource: NotificationsDataSource) : SingleUseCase<Notification, ReadNotification.Params>() {

    /**
     * The copy is emitted only after read completes, so a failed read emits only the error.
     */
    override fun execute(params: Params) =
        notificationsDataSource.read(params.notification)
            .andThen(Single.just(params.notification.copy(isRead = true)))

    class Params(val notification: Notification)
}
