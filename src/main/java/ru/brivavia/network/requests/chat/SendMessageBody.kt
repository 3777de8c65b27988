/*
 * Holds a chain id, text, file ids and a payload; unlike CreateGroupChatBody, text and fileIds are
 * non-null here.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class SendMessageBody(
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("text")
    val message : String,
    @SerializedName("file_ids")
    val fileIds : List<String>,
    @SerializedName("payload")
    val payload : String
)
