/*
 * Emits the saved user login data from the auth data source. It takes no parameters.
 */
package ru.brivavia.auth

import ru.brivavia.base.SingleUseCase

class GetUserLoginData(private val authDataSource: AuthDataSource)
    : SingleUseCase<UserLoginData, Void?>() {

    override fun execute(params: Void?) = authDataSource.getUserLoginData()
}
