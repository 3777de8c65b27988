/*
 * Holds a year's months of events; toString renders the nested data as JSON.
 */
package ru.brivavia.events

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
data class YearEvents(val year: Int, val months: ArrayList<MonthEvents>) {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
