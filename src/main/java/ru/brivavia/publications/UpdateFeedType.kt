/*
 * Use case that passes a feed type string unchanged to the network gateway for updating.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class UpdateFeedType(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<UpdateFeedType.Params>() {

    override fun execute(params: Params): Completable {
        return networkGateway.updateFeedType(params.feedType)
    }

    class Params(val feedType: String)
}
