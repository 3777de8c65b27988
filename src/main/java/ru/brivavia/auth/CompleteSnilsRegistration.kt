/*
 * Finishes SNILS registration by chaining three steps: the gateway call's result is used to load
 * the user, and that user is saved through the auth data source.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class CompleteSnilsRegistration(private val networkGateway: AuthNetworkGateway, private val authDataSource: AuthDataSource, private val usersDataSource: UsersDataSource) :
        CompletableUseCase<CompleteSnilsRegistration.Params>() {

    override fun execute(params: Params): Completable {
        // Completable.fromSingle keeps only completion, so callers get no user; a failure at any
        // step ends the chain before saveUser runs.
        return Completable.fromSingle(networkGateway.completeSnilsRegistration(params.url, params.login, params.clientSecret, params.password, params.hash)
            .flatMap { usersDataSource.getUser(it) }
            .doOnSuccess { authDataSource.saveUser(it) })
    }

    class Params(val url: String, val login: String, val clientSecret: String, val password: String, val hash: String)
}
