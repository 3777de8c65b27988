/*
 * Use case that reports the data source's unread-notification count as a Single.
 */
package ru.brivavia.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetUnreadNotificationsCount(
    private val notificationsDataSource: NotificationsDataSource
) : SingleUseCase<Int, Void?>() {

    override fun execute(parameters: Void?): Single<Int> {
        // fromCallable defers reading the property until subscription, so each subscriber gets the
        // count at that moment.
        return Single.fromCallable { notificationsDataSource.unreadCount }
    }

}
