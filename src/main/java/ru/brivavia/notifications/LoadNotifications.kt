/*
 * Use case that loads the notification list by returning the data source's Single unchanged. Its
 * parameter is unused.
 */
package ru.brivavia.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class LoadNotifications(
  private val notificationsDataSource: NotificationsDataSource
) : SingleUseCase<List<Notification>, Void?>() {

  override fun execute(parameters: Void?): Single<List<Notification>> {
    return notificationsDataSource.load()
  }

}
