/*
 * Holds the quoted message id, a chain id, new text and a payload; Gson sends message as text.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class QuoteMessageBody(
    @SerializedName("id")
    val quoteMessageId : Long,
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("text")
    val message : String,
    @SerializedName("payload")
    val payload : String
)
