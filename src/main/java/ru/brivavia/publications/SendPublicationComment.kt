/*
 * Use case that sends a comment, with optional attached files, to a post.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.files.FileInfo

class SendPublicationComment(private val networkGateway: PublicationsNetworkGateway,
                             private val authDataSource: AuthDataSource) :
    CompletableUseCase<SendPublicationComment.Params>() {

    /**
     * Sending waits for myUser to emit; its value is unused, and if it errors the comment is never
     * sent.
     */
    override fun execute(params: Params): Completable {
        return authDataSource.myUser()
            .flatMapCompletable { networkGateway.sendPublicationComment(params.postId, params.text, params.filesInfo?.map { it.id }) }
    }

    /**
     * Only each file's id is sent; a null list stays null, while an empty list goes as an empty
     * list.
     */
    class Params(val postId: Long, val text: String, val filesInfo: List<FileInfo>?)
}
