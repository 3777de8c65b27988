/*
 * Loads UserStatistics for the id in Params through UsersDataSource.getUserStats.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.user.UserStatistics

class GetUserStats(
    private val usersDataSource: UsersDataSource
) : SingleUseCase<UserStatistics, GetUserStats.Params>() {

    override fun execute(params: Params): Single<UserStatistics> {
        return usersDataSource.getUserStats(params.id)
    }

    /**
     * A plain holder for the id with no equals, so instances compare by identity.
     */
    class Params(val id: Long)

}
