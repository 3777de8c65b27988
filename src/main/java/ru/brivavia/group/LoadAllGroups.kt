/*
 * Use case returning one page of all groups, where the integer parameter is the page.
 */
package ru.brivavia.group

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class LoadAllGroups(private val groupsDataSource: GroupsDataSource) : SingleUseCase<List<Group>, Int>() {

    override fun execute(params: Int): Single<List<Group>> = groupsDataSource.getAllGroups(page = params)
}
