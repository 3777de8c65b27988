/*
 * Holds an editable flag and a chain id; only chainId has an explicit key.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class EditableChatBody(
    val editable : Boolean,
    @SerializedName("chain_id")
    val chainId : Long
)
