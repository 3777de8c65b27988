/*
 * Holds nullable text and file ids, assigned user ids, a payload and a title; Gson sends groupName
 * as title and userIds as assign_to_user_ids.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class CreateGroupChatBody(
    @SerializedName("text")
    val message : String?,
    @SerializedName("assign_to_user_ids")
    val userIds : List<Long>,
    @SerializedName("file_ids")
    val fileIds : List<String>?,
    @SerializedName("payload")
    val payload : String,
    @SerializedName("title")
    val groupName : String
)
