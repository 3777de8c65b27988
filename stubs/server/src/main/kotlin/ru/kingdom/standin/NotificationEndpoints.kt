// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of NotificationsService (src/main/java/ru/brivavia/data/network/services/
// NotificationsService.kt): the notifications that users' actions made, read marks, push settings
// and push registrations.
package ru.kingdom.standin

import java.time.OffsetDateTime

/** The push switches of PushSettings; each is on until the user turns it off. */
private val PUSH_KEYS = listOf("postReply", "commentedPost", "commentLike", "postLike", "commentHelpful",
    "commentMentioned", "postMentioned", "addToGroup", "inviteToGroup", "newFollower")

fun Routes.notificationEndpoints(server: BackendStandIn) {
    val store = server.store

    fun json(n: Notification): Map<String, Any?> {
        val from = n.photoOf?.let { store.users[it] }
        return mapOf("id" to n.id, "last_modified_at" to n.at.toString(), "points_received" to 0, "is_read" to n.read,
            "body_html" to n.bodyHtml, "web_url" to from?.let { server.baseUrl + "People/" + mainAlias(it) },
            "url_photo" to from?.let(server::photoUrl), "url_photo_x2" to from?.let(server::photoUrl),
            "type" to n.type, "goto_id" to n.gotoId)
    }
    fun list(me: User, count: Int, after: OffsetDateTime?): Map<String, Any?> {
        val mine = store.notifications.filter { it.userId == me.id }
        return ok("notifications" to mine.filter { after == null || it.at.isAfter(after) }.sortedByDescending { it.id }.take(count).map(::json),
            "total_unread_count" to mine.count { !it.read })
    }

    get("api/v2/notifications/get_last_network_notifications") { call -> list(call.user(), call.required("count").toInt(), null) }
    get("api/v2/notifications/get_newer") { call ->
        list(call.user(), call.required("count").toInt(), OffsetDateTime.parse(call.required("date")))
    }
    post("api/v2/notifications/mark_as_read") { call ->
        val me = call.user()
        val ids = call.fields("notification_ids").flatMap { it.split(',') }.mapNotNull { it.trim().toLongOrNull() }.toSet()
        store.notifications.filter { it.userId == me.id && it.id in ids }.forEach { it.read = true }
        ok()
    }
    get("api/v3/settings/GetPushNotifications") { call ->
        val me = call.user()
        ok("settings" to PUSH_KEYS.associateWith { me.pushSettings[it] ?: true })
    }
    post("api/v3/settings/pushnotifications") { call ->
        val me = call.user()
        PUSH_KEYS.forEach { key -> call.field(key)?.let { me.pushSettings[key] = it.toBoolean() } }
        ok()
    }
    post("api/v2/notifications/register_android_device") { call ->
        call.user().devices[call.required("registration_id")] = call.required("app_name")
        ok()
    }
    post("api/v2/notifications/unregister_android_device") { call ->
        call.user().devices.remove(call.required("registration_id")) ?: refused("not_found", "default" to "No such device")
        ok()
    }
}
