/*
 * Reward that can be sent, which Gson maps from snake_case JSON keys. Only skills may be absent as
 * null, and availableAmount and accrualCurrency arrive as integers beside the display fields.
 */
package ru.brivavia.network.response.rewards

import com.google.gson.annotations.SerializedName

class RewardForSendResponse(
    @SerializedName("id")
    val id: Long,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("large_icon")
    val largeIcon: String,
    @SerializedName("skills")
    val skills: String?,
    @SerializedName("available_amount")
    val availableAmount: Int,
    @SerializedName("accrual_currency")
    val accrualCurrency: Int
)
