/*
 * Passes a nullable string straight to the users data source's setPhotolayer and returns that
 * call's Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SetPhotolayer(
        private val usersDataSource: UsersDataSource
) : CompletableUseCase<String?>() {

    override fun execute(params: String?): Completable {
        return usersDataSource.setPhotolayer(params)
    }
}
