/*
 * Holds a user's email notification choices in the shape Gson reads and writes. Each JSON key
 * comes from its SerializedName annotation rather than from the property name, so renaming a
 * property leaves the wire format unchanged.
 */
package ru.brivavia.settings.email

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * userId and activityType are read-only, while every Boolean flag is a var that can be changed in
 * place after parsing. The groupNotifications reference is fixed, but the list's contents stay
 * mutable, with one entry per group.
 */
data class AllEmailSettings(
        @SerializedName("UserId")
        val userId: Long,
        @SerializedName("ActivityType")
        val activityType: Int,
        @SerializedName("SubscribeMentionMeInMessage")
        var subscribeMentionMeInMessage: Boolean,
        @SerializedName("SubscribeReceiveReplies")
        var subscribeReceiveReplies: Boolean,
        @SerializedName("SubscribeReceivePrivateMessage")
        var subscribeReceivePrivateMessage: Boolean,
        @SerializedName("SubscribeInvitedToGroup")
        var subscribeInvitedToGroup: Boolean,
        @SerializedName("SubscribeGetNewFollowers")
        var subscribeGetNewFollowers: Boolean,
        @SerializedName("SubscribeNewMessageInMyFollowers")
        var subscribeNewMessageInMyFollowers: Boolean,
        @SerializedName("SubscribeNewMessageInAllSite")
        var subscribeNewMessageInAllSite: Boolean,
        @SerializedName("SubscribeLikedPostedMessage")
        var subscribeLikedPostedMessage: Boolean,
        @SerializedName("GroupNotifications")
        val groupNotifications: ArrayList<GroupEmailSettings>
)
