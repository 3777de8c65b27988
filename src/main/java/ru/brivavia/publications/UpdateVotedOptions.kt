/*
 * Use case that sends the chosen option indexes of a poll and returns the poll data the gateway
 * gives back.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class UpdateVotedOptions(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<Post.PollData, UpdateVotedOptions.Params>() {
    override fun execute(params: Params): Single<Post.PollData> {
        return networkGateway.updateVotedOptions(params.id, params.votedOptions)
    }

    class Params(val id: Long, val votedOptions: List<Int>)
}
