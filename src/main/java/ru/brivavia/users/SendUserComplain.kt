/*
 * Sends a complaint about a user through the users data source, made up of the user id, a reason
 * value and free text.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.network.requests.complain.UserComplainReason

class SendUserComplain(
    private val usersDataSource: UsersDataSource
) : CompletableUseCase<SendUserComplain.Parameters>() {

    /**
     * The data source takes id, text and reason in that order, unlike the field order of
     * Parameters.
     */
    override fun execute(params: Parameters): Completable {
        return usersDataSource.sendUserComplain(
            params.id,
            params.text,
            params.reason
        )
    }

    class Parameters(
        val id: Long,
        val reason: UserComplainReason,
        val text: String
    )
}
