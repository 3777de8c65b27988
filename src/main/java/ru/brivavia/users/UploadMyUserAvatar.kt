/*
 * Use case passing the filePath string from Params unchanged to uploadMyUserAvatar and returning
 * that call's Completable.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UploadMyUserAvatar(private val usersDataSource: UsersDataSource):
    CompletableUseCase<UploadMyUserAvatar.Params>() {

    override fun execute(params: Params): Completable {
        return usersDataSource.uploadMyUserAvatar(params.filePath)
    }

    class Params(val filePath: String)

}
