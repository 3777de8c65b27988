/*
 * Sends a flag to the data source to record whether the device is registered for push.
 */
package ru.brivavia.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class SetDeviceRegisteredStatusForPushNotification(private val notificationDataSource: NotificationsDataSource) :
    CompletableUseCase<Boolean>() {

    /**
     * The Boolean is passed on unchanged, and the Completable comes straight from the data source.
     */
    override fun execute(params: Boolean): Completable = notificationDataSource.setDeviceRegisteredStatus(params)
}
