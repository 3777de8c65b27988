/*
 * Fetches a String for a given id by handing it straight to UsersDataSource.downloadCV as a
 * Single.
 */
package ru.brivavia.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class DownloadCV(
    private val usersDataSource: UsersDataSource
) : SingleUseCase<String, DownloadCV.Params>() {
    override fun execute(params: Params): Single<String> =
        usersDataSource.downloadCV(params.id)

    class Params(val id: Long)
}
