/*
 * Carries a list of announcement groups and a start index through an Intent extra, turning it into
 * JSON with Gson and parsing it back.
 */
package ru.brivavia.publications.announcements

import com.google.gson.Gson
import ru.brivavia.network.response.announcements.Announcement

class AnnouncementHandler(val list: List<List<Announcement>>, val index: Int) {
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}

fun String.toAnnouncementHandler(): AnnouncementHandler {
    return Gson().fromJson<AnnouncementHandler>(this, AnnouncementHandler::class.java)
}
