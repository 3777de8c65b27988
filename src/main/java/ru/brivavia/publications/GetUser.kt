/*
 * Fetches one user by id as a single-result use case, passing the id to the users data source and
 * returning its Single unchanged.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

class GetUser constructor(private val networkGateway: UsersDataSource) : SingleUseCase<User, GetUser.Params>() {
    /**
     * Represents an input parameters of the use case
     */
    class Params(
            val userId: Long
    )

    override fun execute(params: Params): Single<User> {
        return networkGateway.getUser(params.userId)
    }
}
