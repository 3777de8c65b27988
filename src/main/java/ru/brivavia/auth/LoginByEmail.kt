package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class LoginByEmail(
        private val networkGateway: AuthNetworkGateway
) : SingleUseCase<LoginByEmail.Params, Pair<AuthState, HomeCodeHolder?>>() {

    /**
     * Emits the auth state paired with a home code holder that may be null.
     */
    override fun execute(params: Params): Single<Pair<AuthState, HomeCodeHolder?>> =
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
