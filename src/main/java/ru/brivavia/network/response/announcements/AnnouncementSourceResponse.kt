/*
 * Reply whose data array Gson maps to a list of announcement sources.
 */
package ru.brivavia.network.response.announcements

import ru.brivavia.network.response.BaseResponse

class AnnouncementSourceResponse(val data: List<AnnouncementSource>) : BaseResponse()
