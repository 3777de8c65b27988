/*
 * Use case that joins a group by its id through the groups data source.
 */
package ru.brivavia.group

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class JoinGroup(private val groupsDataSource: GroupsDataSource) : CompletableUseCase<Long>() {

    override fun execute(params: Long): Completable = groupsDataSource.joinGroup(params)
}
