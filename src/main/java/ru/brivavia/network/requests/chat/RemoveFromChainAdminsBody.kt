/*
 * Holds one chain id and one user id; despite its plural name, userIds is a single Long.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class RemoveFromChainAdminsBody(
    @SerializedName("chain_id")
    val chatId : Long,
    @SerializedName("user_id")
    val userIds : Long
)
