/*
 * Shared status and error fields that the response classes here extend.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

open class BaseResponse {
    lateinit var error: Any
        internal set
    lateinit var status: String
    @SerializedName("error_messages")
    var messages: HashMap<String,String>? = null
        internal set

    /**
     * Compares ignoring case, so "OK" also counts as success.
     */
    fun isSuccessful() = status.toLowerCase() == "ok"
}
