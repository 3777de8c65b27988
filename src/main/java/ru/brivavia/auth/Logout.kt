/*
 * Signs out by clearing the stored user, then unregistering the device and logging out on the
 * server. It then wipes local notification, publication and messenger state and destroys three
 * databases. The andThen calls run each step only after the one before it completes.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.group.notifications.GroupNotificationsDataSource
import ru.brivavia.messenger.MessengerDataSource
import ru.brivavia.notifications.NotificationsDataSource
import ru.brivavia.publications.PublicationsDataSource

class Logout(
        private val networkGateway: AuthNetworkGateway,
        private val authDataSource: AuthDataSource,
        private val notificationsDataSource: NotificationsDataSource,
        private val publicationsDataSource: PublicationsDataSource,
        private val groupNotificationsDataSource: GroupNotificationsDataSource,
        private val messengerDataSource: MessengerDataSource,
        private val groupsBase: DatabasesDataSource,
        private val notificationsBase: DatabasesDataSource,
        private val publicationsBase: DatabasesDataSource
) : CompletableUseCase<Void?>() {

    override fun execute(params: Void?): Completable {
        // saveUser(null) runs first, so the stored user is gone before any network call. The two
        // network calls use onErrorComplete, so a failed unregister or server logout does not stop
        // the local cleanup. The registered status is set to false even when unregistering failed.
        // An error from any later step ends the chain and skips every step after it. The groups,
        // notifications and publications databases are destroyed in that order.
        return Completable.fromCallable { authDataSource.saveUser(null) }
                .andThen(notificationsDataSource.unregisterDevice().onErrorComplete())
                .andThen(networkGateway.logout().onErrorComplete())
                .andThen(groupNotificationsDataSource.clear())
                .andThen(notificationsDataSource.setDeviceRegisteredStatus(false))
                .andThen(notificationsDataSource.clear())
                .andThen(publicationsDataSource.savePostStartRequestType(null))
                .andThen(messengerDataSource.saveMessengerPushes(null))
                .andThen(groupsBase.completeDestroy())
                .andThen(notificationsBase.completeDestroy())
                .andThen(publicationsBase.completeDestroy())
    }
}
