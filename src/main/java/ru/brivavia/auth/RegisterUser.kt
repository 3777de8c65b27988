/*
 * Registers a new user through the network gateway at the given URL. It sends the phone number,
 * name, surname, optional position and subdivision, policy flag and version name, and emits the
 * auth state the gateway returns.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class RegisterUser(
        private val networkGateway: AuthNetworkGateway
) : SingleUseCase<AuthState, RegisterUser.Params>() {

    override fun execute(params: Params): Single<AuthState> =
            networkGateway.registerUser(
                    params.url,
                    params.phoneNumber,
                    params.name,
                    params.surname,
                    params.position,
                    params.subdivision,
                    params.policyAccepted,
                    params.versionName
            )

    /**
     * position, subdivision and policyAccepted are nullable and are passed on as they are. The
     * other fields are required. execute passes them by position, so their order there must match
     * registerUser's parameters.
     */
    class Params(
            val url: String,
            val phoneNumber: String,
            val name: String,
            val surname: String,
            val position: String?,
            val subdivision: String?,
            val policyAccepted: Boolean?,
            val versionName: String
    )
}
