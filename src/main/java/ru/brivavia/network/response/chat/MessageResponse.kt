/*
 * Holds a single MessageModel read from the data key.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.BaseResponse

class MessageResponse : BaseResponse() {

    /**
     * If the body lacks data, reading message throws UninitializedPropertyAccessException.
     */
    @SerializedName("data")
    lateinit var message: MessageModel
}
