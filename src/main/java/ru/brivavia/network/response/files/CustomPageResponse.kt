package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

/**
 * A custom page is a web page of the intranet; only id is required.
 */
class CustomPageResponse(@SerializedName("id")
                         val id: Long,
                         @SerializedName("title")
                         val title: String?,
                         @SerializedName("url")
                         val url: String?)
