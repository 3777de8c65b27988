/*
 * Holds a usage rules title, text and URL, each read from its own key and left null when absent.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class UsageRulesResponse : BaseResponse() {

    @SerializedName("usage_rules_title")
    var agreementTitle: String? = null

    /**
     * The Kotlin name acceptUrl maps to the plain url key.
     */
    @SerializedName("url")
    var acceptUrl: String? = null

    @SerializedName("usage_rules_text")
    var agreementText: String? = null
}
