/*
 * Use case handing the work phone string directly to updateWorkPhone and returning that call's
 * Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UpdateWorkPhone(private val usersDataSource: UsersDataSource) :
    CompletableUseCase<String>() {

    override fun execute(params: String): Completable {
        return usersDataSource.updateWorkPhone(params)
    }

}
