/*
 * Creates a plain publication through the network gateway and emits the Long value it returns.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CreatePublicationUseCase(
        private val networkGateway: PublicationsNetworkGateway
): SingleUseCase<Long, CreatePublicationUseCase.Params>() {

    override fun execute(params: Params): Single<Long> =
            networkGateway.createPublication(params.groupId, params.text, params.attachmentIds)

    /**
     * Because attachmentIds defaults to null, callers may leave it out, and a null groupId is also
     * forwarded as is.
     */
    class Params(val groupId: Long?, val text: String, val attachmentIds: List<String>? = null)
}
