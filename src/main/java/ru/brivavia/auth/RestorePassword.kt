/*
 * Asks the auth network gateway to restore the password for an email, passing the URL and email
 * from its params.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class RestorePassword(private val networkGateway: AuthNetworkGateway) : CompletableUseCase<RestorePassword.Params>() {
    override fun execute(params: Params): Completable {
        return networkGateway.restorePassword(params.url, params.email)
    }

    class Params(val url: String, val email: String)
}
