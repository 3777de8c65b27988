package ru.brivavia.messenger.message

import com.google.gson.annotations.SerializedName
import ru.brivavia.messenger.Sticker
import ru.brivavia.publications.Attachment

/**
 * One message of a chain. message is HTML as the server sends it; text keeps its plain form once
 * worked out (chat.extensions) and is not serialised.
 */
class MessageModel(
    @SerializedName("message")
    val message: String,
    @SerializedName("author_id")
    val authorId: Long,
    /**
     * ISO-8601 time, so that the text sorts in time order.
     */
    @SerializedName("created_at")
    val createdAt: String,
    /**
     * Messages the server writes itself (a user joined, the chat was renamed) are system ones.
     */
    @SerializedName("is_system")
    val isSystem: Boolean,
    @SerializedName("sticker")
    val sticker: Sticker?,
    /**
     * The id that read marks, edits, deletes, quotes and forwards name.
     */
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("chain_id")
    val chainId: Long = 0,
    /**
     * The sender's own id of the message (a UUID), sent back so that its pending bubble is matched.
     */
    @SerializedName("payload")
    val payload: String? = null
) {

    @SerializedName("files")
    val files: List<Attachment>? = null

    @Transient
    var text: String? = null

    val isStickerMessage: Boolean
        get() = sticker != null

    /**
     * Drawn as a bubble of its author: neither a system line nor a sticker.
     */
    val isBubbleMessage: Boolean
        get() = !isSystem && !isStickerMessage
}
