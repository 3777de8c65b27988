/*
 * Holds a chain id and a list of user ids, serialized as chain_id and users_ids.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class AddParticipantBody(
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("users_ids")
    val userIds : List<Long>
)
