/*
 * Exposes MessengerDataSource.observeUnreadCount as an observable use case, so subscribers receive
 * each unread count the source emits.
 */
package ru.brivavia.messenger

import io.reactivex.Observable
import ru.brivavia.base.ObservableUseCase

class ObserveUnreadMessengerNotificationsCount(
    private val messengerDataSource: MessengerDataSource
) : ObservableUseCase<Int, Void?>() {

    override fun execute(params: Void?): Observable<Int> {
        return messengerDataSource.observeUnreadCount()
    }
}
