/*
 * Maps the stickers key, unlike the data key of sibling responses, to a list of Sticker.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.Sticker
import ru.brivavia.network.response.BaseResponse

class StickersResponse(
    @SerializedName("stickers") val stickers: List<Sticker>
) : BaseResponse()
