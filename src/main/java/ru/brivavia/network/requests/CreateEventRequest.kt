/*
 * Gson body for an event. date is a plain string and duration a Long, while group id and file id
 * list may be null.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class CreateEventRequest(
    val title: String, val text: String,
    val place: String, val date: String,
    val duration: Long, @SerializedName("to_group_id")
    val groupId: Long?, @SerializedName("file_ids"
    ) val fileIds: List<String>?
)
