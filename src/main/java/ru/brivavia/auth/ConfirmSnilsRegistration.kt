/*
 * Confirms SNILS registration with the code sent for a confirmation id and emits the gateway's
 * next AuthState unchanged.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class ConfirmSnilsRegistration(private val networkGateway: AuthNetworkGateway) : SingleUseCase<AuthState, ConfirmSnilsRegistration.Params>() {

    override fun execute(params: Params): Single<AuthState> {
        return networkGateway.confirmSnilsRegistration(params.url, params.confirmationId, params.code)
    }

    class Params(val url: String, val confirmationId: String, val code: String)
}
