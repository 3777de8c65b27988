package ru.brivavia.messenger

import com.google.gson.annotations.SerializedName

/**
 * A set's stickers come from get_sticker_set_by_id/{id}; the list of sets carries only these.
 */
class StickerSet(
    @SerializedName("id")
    val id: Long,
    @SerializedName("title")
    val title: String,
    @SerializedName("cover")
    val cover: String?
)
