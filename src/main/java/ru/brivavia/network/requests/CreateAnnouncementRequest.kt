/*
 * Gson body for a new announcement. group_id may be null, and attachments are sent as a list of
 * file id strings.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class CreateAnnouncementRequest(
    @SerializedName("group_id")
    val groupId: Long?, val title: String, val text: String,
    @SerializedName("attachment_file_ids")
    val attachIds: List<String>,
    @SerializedName("preview_image_filename")
    val previewImage: String
)
