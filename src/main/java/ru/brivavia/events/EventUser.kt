/*
 * Gson-mapped entry tying a user to an event with their attend value, name, avatar and link;
 * toString() renders it as JSON through a new Gson instance.
 */
package ru.brivavia.events

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class EventUser(@SerializedName("userId")
                     var userId: Long, @SerializedName("eventId")
                     var eventId: Long, var attend: Int, @SerializedName("fullName")
                     var fullName: String, var avatar: String,
                     @SerializedName("userUrl")
                     var userUrl: String) {
    override fun toString() = Gson().toJson(this)
}
