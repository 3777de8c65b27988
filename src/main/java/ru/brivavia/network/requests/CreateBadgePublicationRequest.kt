/*
 * Gson body for a badge publication. All user ids travel as one string under assign_to_user_ids,
 * not as a list.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class CreateBadgePublicationRequest(
    @SerializedName("badge_id")
    val badgeId: Long, val text: String,
    @SerializedName("assign_to_user_ids")
    val assignToUserIds: String
)
