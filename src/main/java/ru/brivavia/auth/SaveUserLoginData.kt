/*
 * Stores the given user login data through the auth data source and completes when that save
 * completes.
 */
package ru.brivavia.auth

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class SaveUserLoginData(private val authDataSource: AuthDataSource) : CompletableUseCase<SaveUserLoginData.Params>() {
    override fun execute(params: Params): Completable {
        return authDataSource.saveUserLoginData(params.userLoginData)
    }

    class Params(val userLoginData: UserLoginData)
}
