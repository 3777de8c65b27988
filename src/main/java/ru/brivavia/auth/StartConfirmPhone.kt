/*
 * Starts phone confirmation through the auth network gateway with a params string and version
 * name, emitting the gateway's string result.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class StartConfirmPhone(private val networkGateway: AuthNetworkGateway) : SingleUseCase<String, StartConfirmPhone.Params>(){
    override fun execute(params: Params): Single<String> {
        return networkGateway.startConfirmPhone(params.params, params.versionName)
    }
    class Params(val params: String, val versionName: String)
}
