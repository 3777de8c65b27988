/*
 * Hands a device string to the data source so that the device gets push notifications.
 */
package ru.brivavia.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class RegisterDeviceForPushNotification(private val notificationDataSource: NotificationsDataSource) :
    CompletableUseCase<String>() {

    /**
     * The string goes through unchanged, with no checks here.
     */
    override fun execute(params: String): Completable = notificationDataSource.registerDevice(params)
}
