// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of EmailSettingsService (src/main/java/ru/brivavia/data/settings/email/
// EmailSettingsService.kt): the user's e-mail subscriptions, all on until changed.
package ru.kingdom.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject

private val SUBSCRIPTIONS = listOf("MentionMeInMessage", "ReceiveReplies", "ReceivePrivateMessage", "InvitedToGroup",
    "GetNewFollowers", "NewMessageInMyFollowers", "NewMessageInAllSite", "LikedPostedMessage")

fun Routes.emailSettingsEndpoints(server: BackendStandIn) {
    get("api/v3/settings/subscribe_notifications") { call ->
        val me = call.user()
        ok("data" to (me.emailSettings ?: JsonObject().apply {
            addProperty("UserId", me.id)
            addProperty("ActivityType", 0)
            SUBSCRIPTIONS.forEach { addProperty("Subscribe$it", true) }
            add("GroupNotifications", JsonArray())
        }))
    }
    post("api/v3/settings/update_subscribe_notifications") { call ->
        val me = call.user()
        val settings = call.json ?: refused("bad_request", "default" to "No settings sent")
        if (settings.get("UserId")?.asLong != me.id) refused("forbidden", "default" to "These are not your settings")
        if (SUBSCRIPTIONS.any { settings.get("Subscribe$it")?.isJsonPrimitive != true }) refused("bad_request", "default" to "A subscription is missing")
        me.emailSettings = settings
        ok()
    }
}
