/*
 * Holds one chain id and a list of message ids that belong to it.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class DeleteMessagesBody(
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("message_ids")
    val messageIds : List<Long>
)
