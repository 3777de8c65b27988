/*
 * Use case that fetches one group's announcements, passing Params.groupId unchanged to
 * AnnouncementsDataSource.getAnnouncementsForGroup and returning its Single as is.
 */
package ru.brivavia.announcements

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.announcements.Announcement

class GetGroupAnnouncements constructor(
    private val networkGateway: AnnouncementsDataSource
) : SingleUseCase<List<Announcement>, GetGroupAnnouncements.Params>() {

    override fun execute(params: Params) = networkGateway.getAnnouncementsForGroup(params.groupId)

    class Params(val groupId: Long)
}
