/*
 * Gson body for a publication. to_group_id may be null, and file_ids is one optional string rather
 * than a list.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class CreatePublicationRequest(
    @SerializedName("to_group_id")
    val groupId: Long?,
    val text: String, @SerializedName("file_ids")
    val fileIds: String?
)
