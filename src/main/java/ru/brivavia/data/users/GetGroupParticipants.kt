/*
 * Use case that loads one page of a group's participants, choosing between a first-page request
 * and a follow-up request by URL.
 */
package ru.brivavia.data.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.group.GroupParticipants
import ru.brivavia.users.UsersDataSource

class GetGroupParticipants(private val usersDataSource: UsersDataSource) :
    SingleUseCase<GroupParticipants, GetGroupParticipants.Params>() {

    override fun execute(params: Params): Single<GroupParticipants> {
        // A non-null loadMoreUrl wins and groupId is then ignored: Params(5, null) loads group 5
        // with a null page, while Params(5, url) fetches url.
        return if (params.loadMoreUrl != null) {
            usersDataSource.getMoreGroupParticipants(params.loadMoreUrl)
        } else {
            usersDataSource.getGroupParticipants(params.groupId, null)
        }
    }

    class Params(val groupId: Long, val loadMoreUrl: String?)

}
