/*
 * Loads the notifications, sends the unread ones to the data source in one read call, and then
 * fetches again.
 */
package ru.brivavia.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class ReadAllNotification(private val notificationsDataSource: NotificationsDataSource) : CompletableUseCase<Void?>() {

    override fun execute(params: Void?) =
        notificationsDataSource.load()
            .flatMapCompletable {
                val unreadNotifications = it.filter { it.isRead.not() }.toTypedArray()
                // With nothing unread, the read call is skipped, but the stream still completes,
                // so the fetch still runs.
                if (unreadNotifications.isNotEmpty()) {
                    notificationsDataSource.read(*unreadNotifications)
                } else {
                    Completable.complete()
                }
            }
            .andThen(notificationsDataSource.fetch())
}
