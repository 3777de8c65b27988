/*
 * Has the same shape and keys as AddParticipantBody: chain_id and a users_ids list.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class RemoveParticipantBody(
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("users_ids")
    val userIds : List<Long>
)
