/*
 * Holds a list of notifications with total_unread_count, an Int reported beside the list.
 */
package ru.brivavia.network.response.notifications

import ru.brivavia.network.response.BaseResponse

class NotificationListResponse(
        val notifications: List<NotificationResponse>,
        val total_unread_count: Int
) : BaseResponse()
