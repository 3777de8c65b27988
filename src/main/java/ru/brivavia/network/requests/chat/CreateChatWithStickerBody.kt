/*
 * Holds a user id, a sticker id and a payload, keyed user_id, sticker_id and payload.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class CreateChatWithStickerBody(
    @SerializedName("user_id")
    val userId: Long,
    @SerializedName("sticker_id")
    val stickerId: Long,
    @SerializedName("payload")
    val payload : String
)
