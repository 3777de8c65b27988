/*
 * Loads a page of the current user's groups, resolving that user's id first.
 */
package ru.brivavia.group

import io.reactivex.Single
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SingleUseCase

class LoadMyGroups(
    private val groupsDataSource: GroupsDataSource,
    authDataSource: AuthDataSource
) : SingleUseCase<List<Group>, Int>() {

    /**
     * cache keeps the first result, so myUser is subscribed once and later pages reuse the id; a
     * failure is kept as well.
     */
    private val myUserId: Single<Long> = authDataSource.myUser().
        map { it.id }.
        cache()

    override fun execute(params: Int): Single<List<Group>> = myUserId.
        flatMap { groupsDataSource.getGroupsForUser(userId = it, page = params) }
}
