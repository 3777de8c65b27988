/*
 * Gson model for one wallet transaction. It holds an integer amount, a type string, the sender's
 * id, and nullable sender, description and badge details.
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Transaction(
        val amount: Int,

        @SerializedName("sender_name")
        val senderName: String?,

        @SerializedName("sender_id")
        val senderId: Long,

        @SerializedName("sender_photo")
        val senderPhoto: String?,

        @SerializedName("alias")
        val alias: String?,

        val description: String?,

        @SerializedName("creation_date")
        val creationDate: Date,

        val type: String,

        @SerializedName("badge_icon")
        val badgeIcon: String?,

        @SerializedName("badge_title")
        val badgeTitle: String?,

        @SerializedName("badge_description")
        val badgeDescription: String?
)
