/*
 * Single use case passing the phone string straight to updateMyPhone and emitting the resulting
 * User.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class UpdateMyPhone(private val usersDataSource: UsersDataSource):
    SingleUseCase<User, String>() {

    override fun execute(params: String): Single<User> {
        return usersDataSource.updateMyPhone(params)
    }

}
