/*
 * Use case that asks the data source whether this device is registered for push notifications. It
 * ignores its parameter and returns the data source's Single as is.
 */
package ru.brivavia.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class IsDeviceRegisteredForPushNotification(
  private val notificationDataSource: NotificationsDataSource
) : SingleUseCase<Boolean, Void?>() {

  override fun execute(parameters: Void?): Single<Boolean> {
    return notificationDataSource.isDeviceRegistered()
  }

}
