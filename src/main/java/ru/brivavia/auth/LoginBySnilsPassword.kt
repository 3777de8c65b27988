/*
 * Logs in with loginBySnilsPassword, loads the user for the value the gateway returns, saves that
 * user locally, and reports only completion.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class LoginBySnilsPassword(
        private val networkGateway: AuthNetworkGateway,
        private val authDataSource: AuthDataSource,
        private val usersDataSource: UsersDataSource
) : CompletableUseCase<LoginBySnilsPassword.Params>() {

    /**
     * If the login or the user load fails, saveUser never runs and the error ends the Completable.
     */
    override fun execute(params: Params): Completable =
            Completable.fromSingle(networkGateway.loginBySnilsPassword(params.login, params.password)
                    .flatMap { usersDataSource.getUser(it) }
                    .doOnSuccess { authDataSource.saveUser(it) })

    class Params(val login: String, val password: String)
}
