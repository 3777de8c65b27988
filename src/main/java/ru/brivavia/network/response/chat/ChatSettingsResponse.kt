/*
 * Holds the chat flag read from the editable_messages key.
 */
package ru.brivavia.network.response.chat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ChatSettingsResponse(
    @SerializedName("editable_messages") var isMessagesEditable: Boolean
) {
    /**
     * Gson serializes the object, so the string is JSON keyed by editable_messages.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
