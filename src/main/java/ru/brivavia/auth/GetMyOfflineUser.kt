/*
 * Emits the locally stored own user from the auth data source. It takes no parameters.
 */
package ru.brivavia.auth

import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User

class GetMyOfflineUser(private val authDataSource: AuthDataSource)
    : SingleUseCase<User, Void?>() {

    override fun execute(params: Void?) = authDataSource.myUser()
}
