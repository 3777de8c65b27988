/*
 * Wiki entry with a nullable name, URLs and HTML body; the web_url and body_html keys map to
 * camelCase fields.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

class WikiResponse(val id: Long,
                   val name: String?,
                   @SerializedName("web_url") val webUrl: String?,
                   val url: String?,
                   @SerializedName("body_html") val bodyHtml: String?)
