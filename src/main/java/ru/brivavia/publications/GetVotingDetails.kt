/*
 * Fetches, page by page, the users who voted for one option of a message, as a single-result use
 * case that passes its parameters straight to the gateway.
 */
package ru.brivavia.publications

import io.reactivex.Single

import kotlin.Pair

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.publications.PostResponse

class GetVotingDetails constructor(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<Pair<List<PostResponse.ShortUserInfo>, Boolean>, GetVotingDetails.Params>() {
    /**
     * Represents an input parameters of the use case
     */
    class Params(
            val messageId: Long,
            val optionIndex: Int,
            val page: Int
    )

    /**
     * The result pairs a list of short user records with a Boolean flag, both returned by
     * getVotedUserDetails unchanged.
     */
    override fun execute(params: Params): Single<Pair<List<PostResponse.ShortUserInfo>, Boolean>> {
        return networkGateway.getVotedUserDetails(params.messageId, params.optionIndex, params.page)
    }
}
