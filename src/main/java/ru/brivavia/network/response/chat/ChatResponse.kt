/*
 * Holds one ChatModel read from the data key; chat stays null if the key is missing or null.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.response.BaseResponse

class ChatResponse : BaseResponse() {

    @SerializedName("data")
    var chat: ChatModel? = null
}
