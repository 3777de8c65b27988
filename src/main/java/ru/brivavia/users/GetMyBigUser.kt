/*
 * Loads the BigUser whose id comes from AuthDataSource.myUserId.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SingleUseCase

class GetMyBigUser(
    private val authDataSource: AuthDataSource,
    private val usersDataSource: UsersDataSource
) : SingleUseCase<BigUser, Void?>() {

    override fun execute(params: Void?): Single<BigUser> =
        usersDataSource.getBigUser(authDataSource.myUserId())
}
