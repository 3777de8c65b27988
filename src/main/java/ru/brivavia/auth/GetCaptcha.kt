/*
 * Fetches a captcha from the network gateway for the URL in Params and emits it as a single value.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.auth.Captcha

class GetCaptcha(private val networkGateway: AuthNetworkGateway)
    : SingleUseCase<Captcha, GetCaptcha.Params>() {

    override fun execute(params: Params): Single<Captcha> = networkGateway.getCaptcha(params.url)

    class Params(val url: String)
}
