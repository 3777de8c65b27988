/*
 * Use case that exposes the data source's stream of unread counts. Unlike
 * GetUnreadNotificationsCount, which reads one value per subscription, this one can emit updates.
 */
package ru.brivavia.notifications

import io.reactivex.Observable
import ru.brivavia.base.ObservableUseCase

class ObserveUnreadNotificationsCount(
  private val notificationsDataSource: NotificationsDataSource
) : ObservableUseCase<Int, Void?>() {

  override fun execute(parameters: Void?): Observable<Int> {
    return notificationsDataSource.observeUnreadCount()
  }

}
