/*
 * Use case that requests one page of users; the nullable page number is passed on as is, and
 * UsersRepository turns null into its first page.
 */
package ru.brivavia.data.users

import ru.brivavia.base.DataPage
import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

class LoadUsersUseCase(private val usersDataSource: UsersDataSource) :
    SingleUseCase<DataPage<User>, Int?>() {

    override fun execute(params: Int?) = usersDataSource.getUsers(params)

}
