/*
 * Passes the given account list straight to the users data source to be saved and returns that
 * call's Completable unchanged.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SaveSocialAccounts(
        private val usersDataSource: UsersDataSource
) : CompletableUseCase<SaveSocialAccounts.Params>() {

    override fun execute(params: Params): Completable {
        return usersDataSource.saveSocialAccounts(params.accounts)
    }

    class Params(
            val accounts: List<Account>
    )
}
