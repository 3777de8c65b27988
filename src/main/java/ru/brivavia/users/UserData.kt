/*
 * Holds three Boolean permission flags that Gson fills from the snake_case JSON keys named in each
 * SerializedName annotation.
 */
package ru.brivavia.users

import com.google.gson.annotations.SerializedName

data class UserData(
    @SerializedName("create_announcements_allowed")
    val createAnnouncementsAllowed: Boolean,
    @SerializedName("can_publish_to_least_one_group")
    val canPublishToLeastOneGroup: Boolean,
    @SerializedName("can_publish_announcements_to_least_one_group")
    val canPublishAnnouncementsToLeastOneGroup: Boolean
)
