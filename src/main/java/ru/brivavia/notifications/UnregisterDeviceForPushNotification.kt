/*
 * Asks the data source to stop push notifications for this device.
 */
package ru.brivavia.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class UnregisterDeviceForPushNotification(private val notificationDataSource: NotificationsDataSource) :
    CompletableUseCase<Void?>() {

    /**
     * The params value is ignored, so callers may pass null.
     */
    override fun execute(params: Void?): Completable = notificationDataSource.unregisterDevice()
}
