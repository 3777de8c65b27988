/*
 * Loads announcements, both in general and for one group, and marks an announcement as read. Each
 * request goes through RestApi.prepareRequest and is subscribed on the injected io scheduler, so
 * callers may subscribe from the main thread. List results are unwrapped from the response's data
 * field.
 */
package ru.brivavia.data.announcement

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.announcements.AnnouncementsDataSource
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.AnnouncementService
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource

class AnnouncementRepository(private val rxSchedulers: RxSchedulers) : AnnouncementsDataSource {
	private val announcementsService = RestApi.createService(AnnouncementService::class.java)

	override fun getAnnouncements(): Single<List<AnnouncementSource>> {
		return RestApi.prepareRequest(announcementsService.getAnnouncements())
				.map { it.data }
				.subscribeOn(rxSchedulers.io)
	}

	/**
	 * The response body is dropped, so completion only tells the caller that the read request
	 * succeeded; errors still pass through.
	 */
	override fun readAnnouncement(id: Long): Completable {
		return Completable.fromSingle(RestApi.prepareRequest(announcementsService.readAnnouncement(id))
				.subscribeOn(rxSchedulers.io))
	}

	override fun getAnnouncementsForGroup(groupId: Long): Single<List<Announcement>> {
		return RestApi.prepareRequest(announcementsService.getAnnouncementsForGroup(groupId))
				.map { it.data }
				.subscribeOn(rxSchedulers.io)
	}
}
