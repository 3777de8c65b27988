/*
 * Logs in through the network gateway with a network name, an optional API URL, a user and a
 * token, and reports only completion.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.User

class LoginByCompanion(
        private val networkGateway: AuthNetworkGateway
) : CompletableUseCase<LoginByCompanion.Params>() {

    /**
     * The gateway's Single value is dropped. Completable.fromSingle completes when it succeeds and
     * passes on its error.
     */
    override fun execute(params: Params): Completable =
            Completable.fromSingle(
                    networkGateway.loginByCompanion(params.network, params.apiUrl, params.user, params.token)
            )

    class Params(val network: String, val apiUrl: String?, val user: User, val token: String)
}
