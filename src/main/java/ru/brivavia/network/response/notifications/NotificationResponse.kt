/*
 * Represents one notification whose web_url, both photo URLs and goto_id are nullable, while its
 * other fields, including body_html kept as a raw string, are required.
 */
package ru.brivavia.network.response.notifications

class NotificationResponse(
        val id: Long,
        val last_modified_at: String,
        val points_received: Int,
        val is_read: Boolean,
        val body_html: String,
        val web_url: String?,
        val url_photo: String?,
        val url_photo_x2: String?,
        val type: String,
        val goto_id: Long?
)
