/*
 * Toggles one poll option vote through the network gateway, returned as a Completable.
 */
package ru.brivavia.publications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class ChangePollVote(
    private val networkGateway: PublicationsNetworkGateway
) : CompletableUseCase<ChangePollVote.Params>() {

    override fun execute(params: Params): Completable {
        // For a repost the vote targets the first shared message, which must be a Post; otherwise
        // it targets the post's own id.
        val id = with(params) {
            when {
                isRepost ->
                    (post.sharedMessages.data[0] as Post).id
                !isRepost -> post.id
                else -> throw NoWhenBranchMatchedException()
            }
        }
        return with(params) {
            // isSelected means the option is currently voted, so true removes the vote for
            // optionIndex and false adds it.
            when {
                isSelected -> networkGateway.removeVote(id, optionIndex)
                !isSelected -> networkGateway.addVote(id, optionIndex)
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    class Params(
        val isSelected: Boolean,
        val post: Post,
        val optionIndex: Int,
        val isRepost: Boolean
    )
}
