/*
 * Carries the usage-rules title, text and URL from a JSON reply, mapping the snake_case keys onto
 * Kotlin property names.
 */
package ru.brivavia.network.response.agreement

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class UsageRulesResponse(@SerializedName("usage_rules_title") val agreementTitle: String,
                         @SerializedName("usage_rules_text") val agreementText: String,
                         @SerializedName("url") val acceptUrl: String) : BaseResponse()
