/*
 * Holds only a chain id, serialized under chain_id.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class ExitChatBody(
    @SerializedName("chain_id")
    val chainId : Long
)
