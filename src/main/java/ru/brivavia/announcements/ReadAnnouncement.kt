/*
 * Use case that marks the announcement with Params.id as read, completing or failing exactly as
 * the data source's Completable does.
 */
package ru.brivavia.announcements

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class ReadAnnouncement constructor(
    private val networkGateway: AnnouncementsDataSource
) : CompletableUseCase<ReadAnnouncement.Params>() {

    override fun execute(params: ReadAnnouncement.Params): Completable = networkGateway.readAnnouncement(params.id)


    class Params(val id: Long)

}
