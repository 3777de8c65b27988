/*
 * Reports whether the auth data source holds a logged-in user.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class CheckUserLoggedIn(private val dataSource: AuthDataSource) : SingleUseCase<Boolean, Void?>() {
    /**
     * Any error from the lookup becomes false rather than a failure.
     */
    override fun execute(params: Void?): Single<Boolean> = dataSource.isLogged()
        .onErrorReturn { false }
}
