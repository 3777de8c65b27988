package ru.brivavia.users

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import java.util.Date

data class University(
    val title: String?,
    val description: String?,
    @SerializedName("date_completion")
    val dateCompletion: Date?
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}

/**
 * Rebuilds a University from its toString() text; null when the text does not parse.
 */
fun String.toUniversity(): University? =
    try {
        Gson().fromJson(this, University::class.java)
    } catch (e: JsonParseException) {
        null
    }
