/*
 * Creates a poll through the network gateway and emits the Long value it returns. Params are
 * forwarded without checks.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CreatePollUseCase(
        private val networkGateway: PublicationsNetworkGateway
): SingleUseCase<Long, CreatePollUseCase.Params>() {

    /**
     * Arguments go in Params order. isAnon and useMultipleOptions are both Booleans, so swapping
     * them would still compile.
     */
    override fun execute(params: Params): Single<Long> = networkGateway.createPoll(
            params.text, params.questionOptions, params.groupId, params.allowUserAddOption,
            params.fileIds, params.isAnon, params.useMultipleOptions)

    /**
     * Only allowUserAddOption may be null among the flags, and the null reaches the gateway
     * unchanged.
     */
    class Params(
            val text: String,
            val questionOptions: List<String>,
            val groupId: Long?,
            val allowUserAddOption: Boolean?,
            val fileIds: List<String>?,
            val isAnon: Boolean,
            val useMultipleOptions: Boolean
    )
}
