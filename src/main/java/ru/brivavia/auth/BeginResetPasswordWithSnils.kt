/*
 * Use case that starts a Snils password reset for a login and phone number, returning the
 * AuthState that names the next step.
 */
package ru.brivavia.auth

import ru.brivavia.base.SingleUseCase

class BeginResetPasswordWithSnils constructor(
    private val networkGateway: AuthNetworkGateway
) : SingleUseCase<AuthState, BeginResetPasswordWithSnils.Params>() {

    override fun execute(params: Params) = networkGateway.beginResetPasswordWithSnils(params.login, params.phoneNumber)

    class Params(val login: String, val phoneNumber: String)

}
