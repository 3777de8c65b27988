/*
 * One batch of custom pages, plus a nullable load_more_url string from the JSON.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

class CustomPagesDetails(@SerializedName("pages") val pages: List<CustomPageResponse>,
                         @SerializedName("load_more_url") val loadMoreUrl: String?)
