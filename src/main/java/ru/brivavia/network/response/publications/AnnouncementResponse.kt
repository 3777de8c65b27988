/*
 * Returns only the id of an announcement, as a BaseResponse subtype.
 */
package ru.brivavia.network.response.publications

import ru.brivavia.network.response.BaseResponse

class AnnouncementResponse(
        val id: Long
) : BaseResponse()
