/*
 * Use case that sends a complaint about a post, with a reason and text, through the network
 * gateway.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.network.requests.complain.PostComplainReason

class SendPostComplain(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<SendPostComplain.Parameters>() {
    override fun execute(params: Parameters): Completable {
        return networkGateway.sendPostComplain(params.id, params.text, params.reason)
    }

    /**
     * Declared order is id, reason, text, but the gateway takes id, text, reason; execute maps
     * them by name.
     */
    class Parameters(val id: Long,
                     val reason: PostComplainReason,
                     val text: String)
}
