/*
 * Returns a comment's text by id as a String, handing the id straight to the gateway's
 * getClearComment with no logic of its own.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetPlainComment(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<String, GetPlainComment.Params>() {

    override fun execute(params: Params): Single<String> {
        return networkGateway.getClearComment(params.commentId)
    }

    class Params(val commentId: Long)
}
