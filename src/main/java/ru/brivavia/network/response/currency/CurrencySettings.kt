/*
 * Gson model for a named currency setting whose file content arrives as the JSON string
 * "base64_file".
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

data class CurrencySettings(
        val name: String,
        @SerializedName("base64_file")
        val file: String
)
