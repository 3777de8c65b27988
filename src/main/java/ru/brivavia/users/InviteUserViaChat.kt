/*
 * Invites a user by first opening a chat with them that carries the given message, then marking
 * them as invited in the users data source.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.messenger.MessageDataSource

class InviteUserViaChat(
    private val userDataSource: UsersDataSource,
    private val messageDataSource: MessageDataSource
) : CompletableUseCase<InviteUserViaChat.Params>() {

    /**
     * andThen starts the marking step only after the chat step completes, so a failed chat leaves
     * the user unmarked and passes its error on.
     */
    override fun execute(params: Params): Completable {
        return sendInviteToChat(params.userId, params.message)
            .andThen(userDataSource.markUserAsInvited(params.userId))
    }

    private fun sendInviteToChat(userId: Long, message: String): Completable {
        // fromSingle completes once the chat Single succeeds and ignores the value it emits; an
        // empty list goes in as the third argument.
        return Completable.fromSingle(messageDataSource.createChat(userId, message, emptyList()))
    }

    class Params(
        val userId: Long,
        val message: String
    )
}
