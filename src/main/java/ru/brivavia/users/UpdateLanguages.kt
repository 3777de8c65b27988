/*
 * Use case that forwards the languages string from its Params unchanged to updateLanguages and
 * returns that Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UpdateLanguages(private val usersDataSource: UsersDataSource) : CompletableUseCase<UpdateLanguages.Params>() {

    override fun execute(params: Params): Completable {
        return usersDataSource.updateLanguages(params.languages)
    }

    class Params(val languages: String)

}
