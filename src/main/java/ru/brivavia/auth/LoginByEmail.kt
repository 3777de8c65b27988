package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class LoginByEmail(
        private val networkGateway: AuthNetworkGateway
) : SingleUseCase<Pair<AuthState?, HomeCodeHolder>, LoginByEmail.Params>() {

    /**
     * Emits the auth state, null when the server names no next step, paired with the home code holder.
     */
    override fun execute(params: Params): Single<Pair<AuthState?, HomeCodeHolder>> =
            networkGateway.loginByLoginPassword(
                    params.network,
                    params.login,
                    params.password,
                    params.phone
            )

    class Params(
            val network: String,
            val login: String,
            val password: String,
            val phone: String? = null
    )
}
