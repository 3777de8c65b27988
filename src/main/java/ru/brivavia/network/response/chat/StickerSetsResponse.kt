/*
 * Maps the data array to stickerSets, a list of StickerSet, and extends BaseResponse.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.StickerSet
import ru.brivavia.network.response.BaseResponse

class StickerSetsResponse(
    @SerializedName("data") val stickerSets: List<StickerSet>
) : BaseResponse()
