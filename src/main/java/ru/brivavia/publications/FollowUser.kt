/*
 * A Completable use case that follows or unfollows a user by id; needFollow chooses which of the
 * two UsersDataSource calls runs.
 */
package ru.brivavia.publications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class FollowUser(private val networkGateway: UsersDataSource)
    : CompletableUseCase<FollowUser.Params>() {

    override fun execute(params: Params): Completable {
        return if (params.needFollow) networkGateway.followUser(params.userId)
        else networkGateway.unFollowUser(params.userId)
    }

    class Params(val userId: Long, val needFollow: Boolean)
}
