/*
 * Error details: a code, an optional message and optional keyed messages.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

data class Error(
    @SerializedName("error_code") val errorCode : String,
    val message                                 : String?,
    val messages                                : HashMap<String,String>? = null
)
