/*
 * Holds four nullable image URLs at ultrasmall, small, medium and large sizes, each mapped by Gson
 * from a snake_case key.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

class ImageResponse(
        @SerializedName("url_small") val urlSmall: String?,
        @SerializedName("url_large") val urlLarge: String?,
        @SerializedName("url_medium") val urlMedium: String?,
        @SerializedName("url_ultrasmall") val urlUltrasmall: String?
)
