/*
 * Use case that fetches all announcement sources from AnnouncementsDataSource.getAnnouncements,
 * ignoring its parameters.
 */
package ru.brivavia.announcements

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.announcements.AnnouncementSource

class GetAnnouncements constructor(
    private val networkGateway: AnnouncementsDataSource
) : SingleUseCase<List<AnnouncementSource>, GetAnnouncements.Params>() {

    override fun execute(params: Params): Single<List<AnnouncementSource>> {
        return networkGateway.getAnnouncements()
    }


    /**
     * Carries no fields; an instance is passed only because SingleUseCase requires a parameter
     * type.
     */
    class Params

}
