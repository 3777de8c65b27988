/*
 * Use case that starts a notifications fetch. It takes no parameters and returns the data source's
 * Completable unchanged.
 */
package ru.brivavia.notifications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class FetchNotifications(
  private val notificationsDataSource: NotificationsDataSource
) : CompletableUseCase<Void?>() {

  override fun execute(parameters: Void?): Completable {
    return notificationsDataSource.fetch()
  }

}
