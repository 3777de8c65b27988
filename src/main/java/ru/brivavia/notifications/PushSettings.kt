/*
 * Holds ten on/off push preferences, and Gson maps each one from the JSON key of the same name.
 */
package ru.brivavia.notifications

import com.google.gson.annotations.SerializedName

/**
 * Every flag here is a non-null Boolean, while the matching fields in
 * SetPushSettingsUseCase.Params are nullable, so the two types cannot be swapped for one another.
 */
class PushSettings(
    @SerializedName("postReply")
    val postReply: Boolean,
    @SerializedName("commentedPost")
    val commentedPost: Boolean,
    @SerializedName("commentLike")
    val commentLike: Boolean,
    @SerializedName("postLike")
    val postLike: Boolean,
    @SerializedName("commentHelpful")
    val commentHelpful: Boolean,
    @SerializedName("commentMentioned")
    val commentMentioned: Boolean,
    @SerializedName("postMentioned")
    val postMentioned: Boolean,
    @SerializedName("addToGroup")
    val addToGroup: Boolean,
    @SerializedName("inviteToGroup")
    val inviteToGroup: Boolean,
    @SerializedName("newFollower")
    val newFollower: Boolean
)
