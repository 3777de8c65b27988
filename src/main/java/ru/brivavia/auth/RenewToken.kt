/*
 * Renews the token through the auth network gateway, ignoring its empty, nullable params.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class RenewToken(private val networkGateway: AuthNetworkGateway) : CompletableUseCase<RenewToken.Params?>() {
    override fun execute(params: Params?): Completable {
        return networkGateway.renewToken()
    }

    class Params
}
