/*
 * Pages the users followed by whoever AuthDataSource.myUser emits, chaining two Singles.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.DataPage
import ru.brivavia.base.PagedSingleUseCase

class GetMyFollowingUsers(
    private val usersDataSource: UsersDataSource,
    private val authDataSource: AuthDataSource
) : PagedSingleUseCase<User, PagedSingleUseCase.Params>() {
    override fun execute(params: Params): Single<DataPage<User>> =
        authDataSource.myUser()
            .map { it.id}
            .flatMap { usersDataSource.getFollowing(it, params.page) }
}
