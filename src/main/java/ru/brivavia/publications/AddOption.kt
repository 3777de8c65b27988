/*
 * Use case that passes a post ID and option text to the gateway's addOption and emits the
 * Post.PollData that the gateway returns.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

/**
 * usecase for adding options
 */
class AddOption (private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<Post.PollData, AddOption.Params>() {
    override fun execute(params: Params): Single<Post.PollData> {
        return networkGateway.addOption(params.postId, params.option)
    }

    class Params (val postId: Long, val option: String)
}
