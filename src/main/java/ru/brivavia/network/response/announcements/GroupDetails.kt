/*
 * Describes a group by id, title and optional small and large image URLs, with toString giving its
 * JSON form through Gson.
 */
package ru.brivavia.network.response.announcements

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class GroupDetails(val id: Long, @SerializedName("small_image_url") val smallImage: String?,
                   @SerializedName("large_image_url") val largeUrl: String?, val title: String) {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
