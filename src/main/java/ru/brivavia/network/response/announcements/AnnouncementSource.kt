/*
 * Pairs optional group details with a preview list of announcements, read from group_detail and
 * announcements_preview, and prints itself as JSON.
 */
package ru.brivavia.network.response.announcements

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class AnnouncementSource(@SerializedName("group_detail") val groupDetail: GroupDetails?,
                         @SerializedName("announcements_preview") val announcements: List<Announcement>) {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
