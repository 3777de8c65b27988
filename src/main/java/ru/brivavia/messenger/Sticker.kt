/*
 * One sticker read from JSON: its id, which sendSticker takes, and its url.
 */
package ru.brivavia.messenger

import com.google.gson.annotations.SerializedName

class Sticker(
    @SerializedName("id")
    val id: Long,
    @SerializedName("url")
    val url: String
)
