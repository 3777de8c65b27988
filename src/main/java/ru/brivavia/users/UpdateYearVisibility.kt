/*
 * Use case handing its Boolean flag directly to changeYearVisibility and returning that call's
 * Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UpdateYearVisibility(private val usersDataSource: UsersDataSource) :
    CompletableUseCase<Boolean>() {

    override fun execute(params: Boolean): Completable {
        return usersDataSource.changeYearVisibility(params)
    }

}
