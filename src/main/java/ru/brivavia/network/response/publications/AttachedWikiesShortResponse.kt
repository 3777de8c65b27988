/*
 * Short form of an attached wiki, where Gson maps the snake_case keys web_url and body_short_text
 * to camelCase properties.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

class AttachedWikiesShortResponse(
        val id: Long,
        val name: String,
        @SerializedName("web_url") val webUrl: String,
        val url: String,
        @SerializedName("body_short_text") val bodyShortText: String
)
