/*
 * Carries a name plus a file string whose JSON key is base64_file.
 */
package ru.brivavia.users

import com.google.gson.annotations.SerializedName

data class CurrencySettings(
        val name: String,
        @SerializedName("base64_file")
        val file: String
)
