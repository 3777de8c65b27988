/*
 * Holds a single flag that Gson reads from the JSON key "is_admin".
 */
package ru.brivavia.users

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("is_admin")
    val isAdmin: Boolean
)
