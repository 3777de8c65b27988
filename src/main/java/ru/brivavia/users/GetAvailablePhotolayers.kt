/*
 * A use case with no parameters that returns the Photolayer list from UsersDataSource as one
 * Single emission; params is ignored.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.Photolayer

class GetAvailablePhotolayers(
    private val usersDataSource: UsersDataSource
) : SingleUseCase<List<Photolayer>, Void?>() {

    override fun execute(params: Void?): Single<List<Photolayer>> =
        usersDataSource.getAvailablePhotolayers()
}
