/*
 * Holds the new title in message, sent as chain_title, together with chain_id.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class RenameChatBody(
    @SerializedName("chain_title")
    val message : String,
    @SerializedName("chain_id")
    val chatId : Long
)
