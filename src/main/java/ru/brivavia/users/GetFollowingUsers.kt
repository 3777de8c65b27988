/*
 * Fetches one DataPage of followed Users for a given user id.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.DataPage
import ru.brivavia.base.PagedSingleUseCase

class GetFollowingUsers(
    private val usersDataSource: UsersDataSource
) : PagedSingleUseCase<User, GetFollowingUsers.Params>() {
    override fun execute(params: Params): Single<DataPage<User>> =
        usersDataSource.getFollowing(params.id, params.page)

    /**
     * page is passed up to the base Params, and id is kept here.
     */
    class Params(val id: Long, page: Int) : PagedSingleUseCase.Params(page)
}
