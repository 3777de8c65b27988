/*
 * Use case that updates presence status, an icon and text, through a users data source held in a
 * field named networkGateway.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class UpdatePresenceStatus(private val networkGateway: UsersDataSource) : CompletableUseCase<UpdatePresenceStatus.Params>() {

    override fun execute(params: Params): Completable {
        return networkGateway.updatePresenceStatus(params.icon, params.text)
    }

    class Params(val icon: String, val text: String)
}
