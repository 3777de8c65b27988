/*
 * Gson body for an idea with four required text sections. The group id (to_group_id) and file id
 * list (file_ids) may be null.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class CreateIdeaRequest(
    val title: String, val problem: String,
    val solution: String, val results: String,
    @SerializedName("to_group_id")
    val groupId: Long?, @SerializedName("file_ids")
    val fileIds: List<String>?
)
