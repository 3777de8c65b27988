/*
 * Use case that passes a post ID and option text to the gateway's addOldOption and returns its
 * Completable, so callers learn only whether it succeeded.
 */
package ru.brivavia.publications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

/**
 * usecase for adding options
 */
class AddOldOption(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<AddOldOption.Params>() {
    override fun execute(params: Params): Completable {
        return networkGateway.addOldOption(params.postId, params.option)
    }

    class Params (val postId: Long, val option: String)
}
