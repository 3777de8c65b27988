/*
 * Loads a BigUser for the id in Params by delegating to UsersDataSource.getBigUser.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetBigUser(
    private val usersDataSource: UsersDataSource
) : SingleUseCase<BigUser, GetBigUser.Params>() {

    override fun execute(params: Params): Single<BigUser> =
        usersDataSource.getBigUser(params.id)

    class Params(val id: Long)
}
