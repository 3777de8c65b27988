/*
 * Contract for the signed-in user's session: login status, saving and reading the User, and
 * UserLoginData; only myUserId answers synchronously.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.users.User

interface AuthDataSource {

    fun isLogged(): Single<Boolean>

    fun saveUser(me: User?)

    fun myUser(): Single<User>

    fun myUserId(): Long

    fun getUserLoginData(): Single<UserLoginData>

    fun saveUserLoginData(userLoginData: UserLoginData): Completable

}
