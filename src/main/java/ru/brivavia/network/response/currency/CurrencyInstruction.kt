/*
 * Gson model pairing a text with the section it belongs to, which is read from the JSON key
 * "section_id".
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

data class CurrencyInstruction(@SerializedName("section_id") val sectionId: String,
                               val text: String)
