/*
 * Creates an event through the network gateway and emits the Long value it returns. Params holds
 * the inputs, which are forwarded unchanged.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CreateEventUseCase(
        private val networkGateway: PublicationsNetworkGateway
): SingleUseCase<Long, CreateEventUseCase.Params>() {

    /**
     * Title, text, place and date are all Strings passed by position, so the compiler would not
     * catch two of them swapped. Null groupId or fileIds is forwarded as is.
     */
    override fun execute(params: Params): Single<Long> = networkGateway.createEvent(
            params.title, params.text, params.place, params.date, params.duration, params.groupId,
            params.fileIds
    )

    /**
     * The date is kept as an unparsed String, and its format is left to the gateway.
     */
    class Params(
            val title: String,
            val text: String,
            val place: String,
            val date: String,
            val duration: Long,
            val groupId: Long?,
            val fileIds: List<String>?
    )
}
