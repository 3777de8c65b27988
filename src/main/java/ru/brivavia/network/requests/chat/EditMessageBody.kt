/*
 * Pairs message_id with new text; text has no SerializedName, so Gson's naming policy picks its
 * key.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class EditMessageBody(
    @SerializedName("message_id")
    val messageId : Long,
    val text : String
)
