/*
 * Use case passing the University list from Params, unchanged and unfiltered, to
 * updateUniversities and returning its Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UpdateUniversities(private val usersDataSource: UsersDataSource) :
    CompletableUseCase<UpdateUniversities.Params>() {

    override fun execute(params: Params): Completable {
        return usersDataSource.updateUniversities(params.list)
    }

    class Params(val list: List<University>)

}
