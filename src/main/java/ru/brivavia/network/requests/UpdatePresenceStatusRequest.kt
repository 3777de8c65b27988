/*
 * Gson body that sets presence, with the status text and its icon both sent as required strings.
 */
package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

data class UpdatePresenceStatusRequest (
    @SerializedName("presence_status")
    val presenceStatus: String,
    @SerializedName("presence_status_icon")
    val presenceStatusIcon: String
)
