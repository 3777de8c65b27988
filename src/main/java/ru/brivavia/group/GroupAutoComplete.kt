/*
 * Asks the groups data source for groups that match a query string and returns them as a Single.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GroupAutoComplete(private val groupsDataSource: GroupsDataSource):SingleUseCase<List<Group>,String>() {

    override fun execute(params: String): Single<List<Group>> {
        return groupsDataSource.autoComplete(params)
    }


}
