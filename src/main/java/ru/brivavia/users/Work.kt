package ru.brivavia.users

import com.google.gson.Gson

data class Work(val title: String?,
                val period: Period,
                val description: String?,
                val position: String?) {
    /**
     * Renders the whole object as JSON and builds a new Gson on every call.
     */
    override fun toString(): String = Gson().toJson(this)
}
