/*
 * Holds one month's events; toString renders it as Gson JSON.
 */
package ru.brivavia.events

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class MonthEvents(val month: Int, val events: ArrayList<Event>) {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
