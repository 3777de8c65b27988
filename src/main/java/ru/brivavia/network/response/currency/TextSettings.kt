/*
 * Gson model tying a text to the section named by the JSON key "section_id".
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

data class TextSettings(
        @SerializedName("section_id")
        val sectionId: String,

        val text: String
)
