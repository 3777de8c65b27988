/*
 * Models one announcement as Gson reads it from JSON and writes it back, with JSON keys mapped to
 * Kotlin names by SerializedName. fromJson and toString each build a fresh Gson instance, so
 * together they turn an announcement into a string and back.
 */
package ru.brivavia.network.response.announcements

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Announcement(val id: Long,
                   @SerializedName("preview_title") var previewTitle: String?,
                   val title: String?, val text: String,
                   @SerializedName("small_image_url") var smallUrl: String?,
                   @SerializedName("large_image_url") var largeUrl: String?,
                   @SerializedName("date_created") var createdAt: String,
                   @SerializedName("is_viewed") var isViewed: Boolean,
                   @SerializedName("group_id") var groupId: Long,
                   @SerializedName("comments_count") var commentsCount: Int,
                   @SerializedName("views_count") var viewsCount: Int,
                   @SerializedName("shares_count") var sharesCount: Int,
                   @SerializedName("likes_count") var likesCount: Int,
                   @SerializedName("already_liked") var alreadyLiked: Boolean) {

    companion object {
        /**
         * A key missing from text does not fail the parse; that field keeps whatever value Gson
         * gives it on construction.
         */
        fun fromJson(text: String): Announcement {
            return Gson().fromJson(text, Announcement::class.java)
        }
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
