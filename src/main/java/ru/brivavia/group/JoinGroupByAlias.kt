/*
 * Use case that joins a group by its alias string through the groups data source.
 */
package ru.brivavia.group

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class JoinGroupByAlias(private val groupsDataSource: GroupsDataSource) : CompletableUseCase<String>() {

    override fun execute(params: String): Completable = groupsDataSource.joinByAlias(params)
}
