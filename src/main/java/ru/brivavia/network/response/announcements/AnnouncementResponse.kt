/*
 * Wraps a reply whose data JSON array holds announcement objects, extending BaseResponse.
 */
package ru.brivavia.network.response.announcements

import ru.brivavia.network.response.BaseResponse

class AnnouncementResponse(val data: List<Announcement>) : BaseResponse()
