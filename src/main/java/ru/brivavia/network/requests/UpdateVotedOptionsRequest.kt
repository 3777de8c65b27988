/*
 * Pairs a message id with voted option integers under the Gson keys message_id and voted_options.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

data class UpdateVotedOptionsRequest(
    @SerializedName("message_id")
    val messageId: Long,
    @SerializedName("voted_options")
    val votedOptions: List<Int>,
)
