/*
 * Loads agreement text as UsageRules: when a url is given it fetches the registration agreement
 * from that url, and when the url is null it fetches the updated agreement.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetAgreementText(private val networkGateway: AuthNetworkGateway) : SingleUseCase<UsageRules, GetAgreementText.Params>() {

    override fun execute(params: Params): Single<UsageRules> {
        return if (params.url != null) {
            networkGateway.getRegistrationAgreementText(params.url)
        } else {
            networkGateway.getUpdatedAgreementText()
        }
    }

    class Params(val url: String?)
}
