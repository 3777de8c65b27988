/*
 * Contract for announcement data: list every AnnouncementSource, list the announcements of one
 * group by id, and mark one announcement read as a Completable.
 */
package ru.brivavia.announcements

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource

interface AnnouncementsDataSource {

    fun getAnnouncements(): Single<List<AnnouncementSource>>

    fun getAnnouncementsForGroup(groupId: Long): Single<List<Announcement>>

    fun readAnnouncement(id: Long): Completable

}
