/*
 * Use case loading one page of a given user's groups; Parameters pairs the user id with the page.
 */
package ru.brivavia.group

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class LoadUserGroups(private val groupsDataSource: GroupsDataSource) : SingleUseCase<List<Group>, LoadUserGroups.Parameters>() {

    override fun execute(params: Parameters): Single<List<Group>> = groupsDataSource.getGroupsForUser(userId = params.userId, page = params.page)

    class Parameters(val userId: Long, val page: Int)

}
