/*
 * Bundles a list of announcement lists with two indexes, and toString turns the whole bundle into
 * JSON through Gson.
 */
package ru.brivavia.network.response.announcements

import com.google.gson.Gson

class AnnouncementDataPassing(val announcements: List<List<Announcement>>, val listIndex: Int, val insideIndex: Int) {

    companion object {
        fun fromJson(text: String): Announcement {
            return Gson().fromJson(text, Announcement::class.java)
        }
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
