/*
 * Starts a phone login on the network gateway and emits the auth state that the gateway returns.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class LoginByPhone(
        private val networkGateway: AuthNetworkGateway
) : SingleUseCase<AuthState, LoginByPhone.Params>() {

    override fun execute(params: Params): Single<AuthState> =
            networkGateway.startLoginByPhone(params.phone, params.policyAccepted, params.companyNetwork, params.versionName)

    /**
     * policyAccepted may be null and companyNetwork defaults to null. versionName has no default
     * and must always be given.
     */
    class Params(
            val phone: String,
            val policyAccepted: Boolean?,
            val companyNetwork: CompanyNetwork? = null,
            val versionName: String
    )
}
