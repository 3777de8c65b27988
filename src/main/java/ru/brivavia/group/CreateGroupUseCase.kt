/*
 * Creates a group from a title, a description and a type through the groups data source, and
 * returns the new group as a Single.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class CreateGroupUseCase(val groupsDataSource: GroupsDataSource):SingleUseCase<Group,CreateGroupUseCase.Params>() {
    override fun execute(params: CreateGroupUseCase.Params): Single<Group> {
        // The type goes to the data source as its value property, not as the GroupType itself.
        return  groupsDataSource.create(params.title,params.description,params.groupType.value)
    }

    class Params(val title:String,val description:String,val groupType: GroupType)
}
