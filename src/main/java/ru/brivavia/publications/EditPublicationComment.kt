/*
 * Edits a comment's text. It first calls authDataSource.myUser() and sends the edit request only
 * after that call emits.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.CompletableUseCase

class EditPublicationComment(
        private val networkGateway: PublicationsNetworkGateway,
        private val authDataSource: AuthDataSource
): CompletableUseCase<EditPublicationComment.Params>() {

    override fun execute(params: Params): Completable {
        // The emitted user value is not used. An error from myUser() ends the Completable before
        // editComment is called.
        return authDataSource.myUser()
                .flatMapCompletable {
                    networkGateway.editComment(params.commentId, params.text)
                }
    }

    class Params(val commentId: Long, val text: String)
}
