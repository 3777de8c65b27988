/*
 * Holds text, one user id, a file id list and a payload; Gson sends message under the key text.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class CreateChatBody(
    @SerializedName("text")
    val message : String,
    @SerializedName("user_id")
    val userId : Long,
    @SerializedName("file_ids")
    val fileIds : List<String>,
    @SerializedName("payload")
    val payload : String
)
