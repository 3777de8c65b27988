/*
 * Gson body for reposting an item. sharedPostId is sent as shared_useritem_id, and share_to is a
 * required string. The group id and assigned user ids may be null.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

class CreateRepostPublicationRequest(
    val text: String, @SerializedName("share_to")
    val shareTo: String,
    @SerializedName("to_group_id")
    val groupId: Long?, @SerializedName("shared_useritem_id")
    val sharedPostId: Long, @SerializedName("assign_to_user_ids")
    val assignToUserIds: String?

)
