/*
 * Holds one chain id and one user id, serialized as chain_id and user_id.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class AddChainAdminBody(
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("user_id")
    val userIds : Long
)
