/*
 * Starts SNILS registration through the network gateway and emits the AuthState it returns,
 * unchanged.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class BeginSnilsRegistration(private val networkGateway: AuthNetworkGateway) : SingleUseCase<AuthState, BeginSnilsRegistration.Params>() {

    override fun execute(params: Params): Single<AuthState> {
        return networkGateway.beginSnilsRegistration(params.login, params.phoneNumber)
    }

    /**
     * Both values go to the gateway in this order: login first, then phone number.
     */
    class Params(val login: String, val phoneNumber: String)
}
