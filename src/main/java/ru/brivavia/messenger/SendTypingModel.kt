package ru.brivavia.messenger

import com.google.gson.annotations.SerializedName

/**
 * Put on the global bus while the user types in chainId; ConnectionService sends it to the hub.
 */
class SendTypingModel(
    @SerializedName("chain_id")
    val chainId: Long
)
