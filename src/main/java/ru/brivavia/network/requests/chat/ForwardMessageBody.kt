/*
 * Holds a message id, a destination chain id and a payload, keyed id, to_chain_id and payload.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class ForwardMessageBody(
    @SerializedName("id")
    val messageId : Long,
    @SerializedName("to_chain_id")
    val chatId : Long,
    @SerializedName("payload")
    val payload : String
)
