/*
 * Creates an announcement by passing every Params field unchanged to the network gateway and
 * returning its Single<Long> as is; groupId may be null and is forwarded as null.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class CreateAnnouncementUseCase(
    private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<Long, CreateAnnouncementUseCase.Params>() {

    override fun execute(params: Params): Single<Long> {
        return networkGateway.createAnnouncement(
            params.groupId,
            params.title,
            params.text,
            params.attachIds,
            params.previewImage
        )
    }

    class Params(
        val groupId: Long?,
        val title: String,
        val text: String,
        val attachIds: List<String>,
        val previewImage: String
    )
}
