/*
 * Use case passing the Work list from Params, unchanged and unfiltered, to updateWorkplaces and
 * returning its Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UpdateWorkplaces(private val usersDataSource: UsersDataSource) :
    CompletableUseCase<UpdateWorkplaces.Params>() {

    override fun execute(params: Params): Completable {
        return usersDataSource.updateWorkplaces(params.list)
    }

    class Params(val list: List<Work>)

}
