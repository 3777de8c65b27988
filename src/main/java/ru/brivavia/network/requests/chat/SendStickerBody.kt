/*
 * Holds a sticker id, a chain id and a payload, keyed sticker_id, chain_id and payload.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class SendStickerBody(
    @SerializedName("sticker_id")
    val stickerId : Long,
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("payload")
    val payload : String
)
