package ru.brivavia.users

import com.google.gson.Gson
import com.google.gson.JsonParseException

data class Work(val title: String?,
                val period: Period,
                val description: String?,
                val position: String?) {
    /**
     * Renders the whole object as JSON and builds a new Gson on every call.
     */
    override fun toString(): String = Gson().toJson(this)
}

/**
 * Rebuilds a Work from its toString() text; null when the text does not parse.
 */
fun String.toWork(): Work? =
    try {
        Gson().fromJson(this, Work::class.java)
    } catch (e: JsonParseException) {
        null
    }
