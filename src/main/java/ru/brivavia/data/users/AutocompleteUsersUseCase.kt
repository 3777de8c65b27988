/*
 * Use case that passes a search string straight to UsersDataSource.search and returns the found
 * users as a Single.
 */
package ru.brivavia.data.users

import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

class AutocompleteUsersUseCase(private val usersDataSource: UsersDataSource) :
    SingleUseCase<List<User>, String>() {

    override fun execute(params: String) = usersDataSource.search(params)

}
