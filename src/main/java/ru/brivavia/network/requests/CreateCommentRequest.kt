/*
 * Gson body for a comment. The Kotlin field postId is sent as message_id, and file_ids is one
 * optional string.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class CreateCommentRequest(
    @SerializedName("message_id")
    val postId: Long,
    val text: String, @SerializedName("file_ids")
    val fileIds: String?
)
