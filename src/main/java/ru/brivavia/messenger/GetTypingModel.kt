package ru.brivavia.messenger

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * The hub's "typing" event: userId types in the chain chainId.
 */
class GetTypingModel(
    @SerializedName("chain_id")
    val chainId: Long,
    @SerializedName("user_id")
    val userId: Long
) {

    companion object {

        fun fromString(json: String): GetTypingModel = Gson().fromJson(json, GetTypingModel::class.java)
    }
}
