package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SingleUseCase

/**
 * Loads the signed-in user from the server, unlike GetMyOfflineUser, which reads the stored one.
 */
class GetMyUser(
    private val authDataSource: AuthDataSource,
    private val usersDataSource: UsersDataSource
) : SingleUseCase<User, Void?>() {

    /**
     * myUserId is read when execute runs, not later when the Single is subscribed.
     */
    override fun execute(params: Void?): Single<User> =
        usersDataSource.getUser(authDataSource.myUserId())
}
