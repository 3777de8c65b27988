/*
 * Signs in through a confirmed email: the gateway turns email, url, hash and code into a result
 * that loads the user, and that user is then saved.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class ConfirmByEmail(
        private val networkGateway: AuthNetworkGateway,
        private val authDataSource: AuthDataSource,
        private val usersDataSource: UsersDataSource
) : CompletableUseCase<ConfirmByEmail.Params>() {

    override fun execute(params: Params): Completable {
        // The gateway takes url before hash, while Params declares hash before url, so keep the
        // named arguments when reordering.
        return Completable.fromSingle(networkGateway.tokenByConfirmedEmail(params.email, params.url, params.hash, params.code)
                .flatMap { usersDataSource.getUser(it) }
                .doOnSuccess { authDataSource.saveUser(it) })
    }

    class Params(val email: String, val hash: String, val url: String, val code: String)
}
