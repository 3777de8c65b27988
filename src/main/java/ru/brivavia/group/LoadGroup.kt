/*
 * Use case loading a single group by its id from the groups data source.
 */
package ru.brivavia.group

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class LoadGroup(private val groupsDataSource: GroupsDataSource) : SingleUseCase<Group, Long>() {

    override fun execute(params: Long): Single<Group> = groupsDataSource.getGroup(params)
}
