/*
 * Sends a captcha code with its confirmation URL to the auth network gateway and emits the
 * gateway's Boolean answer.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class ResolveCaptcha(private val networkGateway: AuthNetworkGateway) : SingleUseCase<Boolean, ResolveCaptcha.Params>() {
    override fun execute(params: Params): Single<Boolean> {
        return networkGateway.resolveCaptcha(params.url, params.code)
    }

    class Params(val url: String, val code: String)
}
