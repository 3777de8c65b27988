/*
 * Signs up an existing user through the auth network gateway, passing URL, phone, policy flag and
 * version name, and emits the resulting auth state.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class SignUpExisting(private val networkGateway: AuthNetworkGateway) : SingleUseCase<AuthState, SignUpExisting.Params>() {
    override fun execute(params: Params): Single<AuthState> {
        return networkGateway.signupExistingUserProcessed(
                params.url, params.phone, params.policyAccepted, params.versionName)
    }

    class Params(val phone: String, val policyAccepted: Boolean?, val url: String, val versionName: String)
}
