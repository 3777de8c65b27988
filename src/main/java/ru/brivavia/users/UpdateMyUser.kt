/*
 * Sends profile edits to the users data source and, when it emits the updated user, saves that
 * user through the auth data source before completing.
 */
package ru.brivavia.users

import io.reactivex.Completable
import java.text.SimpleDateFormat
import java.util.Date
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.CompletableUseCase

class UpdateMyUser(private val usersDataSource: UsersDataSource, private val authDataSource: AuthDataSource) :
    CompletableUseCase<UpdateMyUser.Params>() {

    override fun execute(params: Params): Completable {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the
        // default locale and time zone apply.
        val format = SimpleDateFormat("yyyy-MM-dd")
        // A null birthday is sent as null; otherwise 5 March 1990 becomes "1990-03-05".
        val birthday = params.birthday?.let { format.format(it) }

        return Completable.fromSingle(usersDataSource.updateMyUser(
            params.firstName,
            params.lastName,
            params.subdivision,
            params.position,
            birthday,
            params.about,
            params.hobby,
            params.region
        )
            .doOnSuccess { authDataSource.saveUser(it) })
    }

    class Params(
        val firstName: String,
        val lastName: String,
        val subdivision: String,
        val position: String,
        val birthday: Date?,
        val about: String,
        val hobby: String,
        val region: String
    )

}
