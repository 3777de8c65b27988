/*
 * Completes a home-code login in one chain: the gateway call is subscribed on the io scheduler,
 * its result loads the user, a missing mobile number may be filled from the params, and the final
 * user is saved.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class ContinueHomeCodeLogin(
        private val networkGateway: AuthNetworkGateway,
        private val authDataSource: AuthDataSource,
        private val usersDataSource: UsersDataSource
) : CompletableUseCase<ContinueHomeCodeLogin.Params>() {

    override fun execute(params: Params): Completable {
        return Completable.fromSingle(networkGateway.continueHomeCodeLogin(params.code, params.uid)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    usersDataSource.getUser(it)
                            .flatMap {
                                // Store the given phone only when the profile has no mobile number yet
                                if (it.contacts.phone_mobile.isNullOrEmpty() && params.phone.isNullOrEmpty().not()) {
                                    // The user emitted by updateMyPhone replaces the loaded one
                                    // and is the one saved; the !! holds because the check above
                                    // ruled out null.
                                    usersDataSource.updateMyPhone(params.phone!!)
                                } else {
                                    // For example, with params.phone null, or with a mobile
                                    // already on the profile, the loaded user passes through
                                    // unchanged.
                                    Single.just(it)
                                }
                            }
                }
                .doOnSuccess { authDataSource.saveUser(it) })
    }

    class Params(val code: String, val uid: String, val phone: String? = null)
}
