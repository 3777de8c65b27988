/*
 * Gson-mapped event record with its owner, place, date, duration and list of users; toString()
 * renders the whole object, nested EventUser entries included, as JSON through a new Gson instance
 * on each call.
 */
package ru.brivavia.events

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.Date

data class Event(var id: Long, @SerializedName("ownerId")
                var ownerId: Long, val title: String, val place: String, val date: Date?,
                val duration: Duration?, var completedDate: String?, @SerializedName("eventUsers")
                 val eventUsers: MutableList<EventUser>, @SerializedName("userId")
                 val userId: Long, val attend: Int, @SerializedName("fullName")
                 val fullName: String, @SerializedName("userUrl")
                 val userUrl: String, @SerializedName("userItemUrlForWeb")
                 var userItemUrlForWeb: String) {
    override fun toString() = Gson().toJson(this)
}
