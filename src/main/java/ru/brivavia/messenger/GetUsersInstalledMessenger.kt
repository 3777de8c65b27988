/*
 * Passes UsersDataSource.getUsersInstalledMessenger through unchanged, with no filtering or
 * mapping; params is ignored, so callers pass null.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

/**
 * Colleagues who have the messenger app installed.
 */
class GetUsersInstalledMessenger(
    private val usersDataSource: UsersDataSource
) : SingleUseCase<List<User>, Void?>() {

    override fun execute(params: Void?): Single<List<User>> {
        return usersDataSource.getUsersInstalledMessenger()
    }
}
