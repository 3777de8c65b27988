/*
 * Gson body that carries a message id, sent as message_id, and one option string.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

data class AddOptionRequest(
    @SerializedName("message_id")
    val messageId: Long,
    val option: String
)
