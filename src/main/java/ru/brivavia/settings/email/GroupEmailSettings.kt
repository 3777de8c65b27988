/*
 * Carries one group's email switch, keyed in JSON by GroupId, GroupName and SubscribeNewMessage.
 */
package ru.brivavia.settings.email

import com.google.gson.annotations.SerializedName

data class GroupEmailSettings(
        @SerializedName("GroupId")
        val groupId: Long,
        @SerializedName("GroupName")
        val groupName: String,
        @SerializedName("SubscribeNewMessage")
        var subscribeNewMessage: Boolean
)
