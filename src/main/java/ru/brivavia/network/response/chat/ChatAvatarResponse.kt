/*
 * Reads the avatar URL from chain_avatar_url, and it stays an empty string when that key is
 * absent.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class ChatAvatarResponse : BaseResponse() {

    @SerializedName("chain_avatar_url")
    var chatAvatar: String = ""
}
