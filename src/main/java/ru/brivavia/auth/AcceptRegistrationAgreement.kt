/*
 * Use case that accepts the registration agreement for a phone number and server url, returning
 * the next AuthState from AuthNetworkGateway.
 */
package ru.brivavia.auth

import ru.brivavia.base.SingleUseCase

class AcceptRegistrationAgreement constructor(
    private val networkGateway: AuthNetworkGateway
) : SingleUseCase<AuthState, AcceptRegistrationAgreement.Params>() {

    override fun execute(params: Params) = networkGateway.acceptRegistrationAgreement(params.phoneNumber, params.url)

    class Params(val phoneNumber: String, val url: String)

}
