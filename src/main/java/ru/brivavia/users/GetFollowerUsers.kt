/*
 * Fetches one DataPage of follower Users for a user id.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.DataPage
import ru.brivavia.base.PagedSingleUseCase

class GetFollowerUsers(
    private val usersDataSource: UsersDataSource
) : PagedSingleUseCase<User, GetFollowerUsers.Params>() {
    override fun execute(params: Params): Single<DataPage<User>> =
        usersDataSource.getFollowers(params.id, params.page)

    /**
     * The page number is held by the base Params; id is kept here.
     */
    class Params(val id: Long, page: Int) : PagedSingleUseCase.Params(page)
}
