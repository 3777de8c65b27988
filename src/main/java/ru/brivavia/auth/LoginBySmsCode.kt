/*
 * Completes a phone login with the confirmation id and SMS code. When the second value of the
 * resulting pair is non-null, it loads that user and saves it locally before passing the pair on.
 */
package ru.brivavia.auth

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.UsersDataSource

class LoginBySmsCode(
        private val networkGateway: AuthNetworkGateway,
        private val authDataSource: AuthDataSource,
        private val usersDataSource: UsersDataSource
) : SingleUseCase<Pair<String?, Long?>, LoginBySmsCode.Params>() {

    override fun execute(params: Params): Single<Pair<String?, Long?>> {
        return networkGateway.completeLoginByPhone(params.url, params.confirmationId, params.smsCode)
                .flatMap {
                    // A null second value emits the pair unchanged. Otherwise the loaded user is
                    // saved, and a load error removes the auth token and still fails the Single.
                    // The map with `_` brings back the outer pair, so callers get the pair and not
                    // the user.
                    it.second
                            ?.let { usersDataSource.getUser(it) }
                            ?.doOnSuccess { authDataSource.saveUser(it) }
                            ?.doOnError { networkGateway.removeAuthToken() }
                            ?.map { _ -> it }
                            ?: Single.fromCallable { it }
                }
    }

    class Params(val url: String, val confirmationId: String, val smsCode: String)
}
