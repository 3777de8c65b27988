// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of UserService (src/main/java/ru/brivavia/data/network/services/UserService.kt):
// profiles, follows, profile edits, photo and photolayers, CV; and the user JSON other areas share.
package ru.kingdom.standin

import com.google.gson.JsonArray
import java.util.Base64

private const val PAGE_SIZE = 20
/** The social account types of ContactsSettings, with the UserResponse contact keys they fill. */
private val ACCOUNT_KEYS = mapOf("TELEGRAM" to "telegram", "FACEBOOK" to "facebook", "VK" to "vkontakte",
    "LINKEDIN" to "linkedin", "SKYPE" to "skype", "TWITTER" to "twitter")
private val COMPLAINTS = setOf("Spam", "Cheating", "Insults", "FakeProfile", "MaterialsForAdults")

fun BackendStandIn.photoUrl(u: User): String? = u.photo?.let { baseUrl + "api/v2/users/photo/${u.id}?v=${u.photoVersion}" }
fun Store.photolayerUrl(u: User?): String? = photolayers.firstOrNull { it.first == u?.photolayerId }?.second
fun Store.groupsOf(u: User) = groups.values.count { u.id in it.members }
fun mainAlias(u: User) = u.alias ?: "user${u.id}"

/** Badges [u] received: id to count (from the transfers that carried a badge). */
fun Store.receivedBadges(u: User) = transfers.filter { it.toId == u.id && it.badgeId != null }
    .groupingBy { it.badgeId!! }.eachCount().mapNotNull { (id, n) -> badges[id]?.let { it to n } }

/** UserResponse.User as [viewer] sees [u]. */
fun BackendStandIn.userJson(u: User, viewer: User?): Map<String, Any?> {
    val self = viewer?.id == u.id
    val photo = photoUrl(u)
    return linkedMapOf(
        "id" to u.id, "login" to (u.login ?: mainAlias(u)), "external_id" to u.id.toString(),
        "created_at" to u.createdAt.toString(), "is_active" to u.signedUp,
        "web_url" to baseUrl + "People/" + mainAlias(u), "url" to baseUrl + "api/v3/users/by_id/${u.id}",
        "thumbnail_url" to photo, "thumbnail_x2_url" to photo, "photo_large_url" to photo,
        "url_photo" to photo, "url_photo_x2" to photo,
        "full_name" to u.fullName, "full_name_short" to "${u.firstName} ${u.lastName.take(1)}.".trim().removeSuffix(" ."),
        "birth_date" to u.birthDate, "main_alias" to mainAlias(u), "about_me" to u.about,
        "education" to u.educations.joinToString { it.asJsonObject.string("title").orEmpty() },
        "hobby" to u.hobby, "work_experience" to u.works.joinToString { it.asJsonObject.string("title").orEmpty() },
        "subdivision_title" to u.subdivision, "room_location" to "", "position" to u.position, "region" to u.region,
        "exp_points" to store.transfers.filter { it.toId == u.id }.sumOf { it.amount }.toLong(),
        "exp_level" to store.receivedBadges(u).sumOf { it.second }.toLong(),
        "contacts" to linkedMapOf("email" to u.email, "phone_mobile" to u.phone?.takeIf { self || !u.phoneHidden },
            "phone_work" to u.workPhone) + ACCOUNT_KEYS.map { (type, key) -> key to u.accounts.firstOrNull { it.first == type }?.second },
        "is_followed_by_current_user" to (viewer != null && (viewer.id to u.id) in store.follows),
        "allow_to_edit_fields" to if (self) listOf("first_name", "last_name", "position", "subdivision", "region") else emptyList(),
        "disallow_to_edit_fields" to emptyList<String>(), "default_feed_type" to "all", "can_upload_video" to true,
        "badges" to store.receivedBadges(u).map { (b, n) -> mapOf("id" to b.id, "count" to n, "icon" to b.icon) },
        "photolayer_url" to store.photolayerUrl(u),
        "presence_status" to u.presenceStatus, "presence_status_icon" to u.presenceIcon
    )
}

/** BigUser (apigateway profile) as [viewer] sees [u]. */
private fun BackendStandIn.bigUserJson(u: User, viewer: User) = mapOf(
    "first_name" to u.firstName, "last_name" to u.lastName, "region" to u.region, "subdivision" to u.subdivision,
    "position" to u.position,
    "info" to mapOf("about_me" to u.about, "work_responsibilities" to null, "tag_skills" to emptyList<Any>(),
        "birth_date" to u.birthDate, "is_hidden_year_birth_date" to u.hideBirthYear, "work_experiences" to u.works,
        "educations" to u.educations, "hobby" to u.hobby, "skills" to null, "languages" to u.languages),
    "contacts" to mapOf("phone" to u.phone?.takeIf { viewer.id == u.id || !u.phoneHidden }, "work_phone" to u.workPhone,
        "email" to u.email, "is_phone_hidden" to u.phoneHidden,
        "accounts" to u.accounts.map { mapOf("type" to it.first, "value" to it.second) }),
    "counters" to mapOf("followers" to store.followers(u.id).size, "groups" to store.groupsOf(u)),
    "badges" to mapOf("received" to store.receivedBadges(u).map { (b, n) -> mapOf("id" to b.id, "count" to n, "image_url" to b.icon) })
)

/** One page (from 1; 0 reads as 1) of [users], with the address of the next one. */
fun Call.usersPage(users: List<User>, me: User): Map<String, Any?> {
    val page = (query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val more = users.size > page * PAGE_SIZE
    val next = request.requestURI.trimStart('/') + "?" + (request.queryString.orEmpty().split('&')
        .filter { it.isNotEmpty() && !it.startsWith("page=") } + "page=${page + 1}").joinToString("&")
    return ok("users" to users.sortedBy { it.id }.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { server.userJson(it, me) },
        "load_more_url" to if (more) server.baseUrl + next else null)
}

fun Call.target(id: String): User = id.toLongOrNull()?.let { store.users[it] } ?: refused("user_not_found", "default" to "No user $id")

private fun User.matches(text: String) = listOf(fullName, position, subdivision, email.orEmpty(), mainAlias(this))
    .any { it.contains(text.trim(), ignoreCase = true) }

fun Routes.userEndpoints(server: BackendStandIn) {
    val store = server.store
    fun Call.me() = user()
    fun Call.contacts(me: User) = (store.following(me.id) + store.followers(me.id)).distinctBy { it.id }

    get("api/v3/users/by_id/{userId}") { call -> val me = call.me(); ok("user" to server.userJson(call.target(call.pathParam("userId")), me)) }
    get("apigateway/api/users/profile") { call -> val me = call.me(); ok("data" to server.bigUserJson(call.target(call.required("id")), me)) }
    get("api/v2/users/stats_by_id") { call ->
        call.me()
        val u = call.target(call.required("id"))
        ok("user_stats" to mapOf("followers" to store.followers(u.id).size, "following" to store.following(u.id).size,
            "groups" to store.groupsOf(u), "messages" to store.posts.values.count { it.authorId == u.id }))
    }

    post("api/v3/users/update_user") { call ->
        val me = call.me()
        call.field("phone_mobile")?.let {
            if (it !in store.confirmedPhones) refused("phone_not_confirmed", "default" to "Confirm $it first")
            me.phone = it
        }
        call.field("first_name")?.let { me.firstName = it }
        call.field("last_name")?.let { me.lastName = it }
        call.field("subdivision")?.let { me.subdivision = it }
        call.field("position")?.let { me.position = it }
        call.field("date_Of_Birth")?.let { me.birthDate = it.takeIf(String::isNotBlank) }
        call.field("about_Me")?.let { me.about = it }
        call.field("hobby")?.let { me.hobby = it }
        call.field("region")?.let { me.region = it }
        call.field("phone_work")?.let { me.workPhone = it }
        ok("user" to server.userJson(me, me))
    }
    post("api/v2/users/upload_photo") { call ->
        val me = call.me()
        val file = call.file("file") ?: refused("no_file", "default" to "No photo sent")
        me.photo = file.bytes
        me.photoVersion++
        ok()
    }
    get("api/v2/users/photo/{userId}") { call ->
        Reply(200, call.target(call.pathParam("userId")).photo ?: throw HttpError(404, "not_found", "No photo"), "image/jpeg")
    }
    post("api/v3/users/profile/languages") { call -> call.me().languages = call.required("languages"); ok() }
    post("api/v3/users/profile/works") { call -> call.me().works = call.json!!.getAsJsonArray("items"); ok() }
    post("api/v3/users/profile/educations") { call -> call.me().educations = call.json!!.getAsJsonArray("items"); ok() }
    post("api/v3/users/profile/hide_year_birth") { call -> call.me().hideBirthYear = call.json!!.get("is_hide").asBoolean; ok() }
    post("api/v3/settings/set_phone_mobile_visible") { call -> call.me().phoneHidden = !call.json!!.get("visible").asBoolean; ok() }
    post("api/v3/users/profile/accounts") { call ->
        val me = call.me()
        val accounts = call.body(JsonArray::class.java).map { it.asJsonObject.string("type")!!.uppercase() to it.asJsonObject.string("value")!! }
        me.accounts.clear()
        me.accounts += accounts.filter { it.second.isNotBlank() }
        ok()
    }
    post("api/v3/users/update_presence_status") { call ->
        val me = call.me()
        me.presenceStatus = call.required("presence_status")
        me.presenceIcon = call.required("presence_status_icon")
        ok()
    }
    post("api/v3/users/complain") { call ->
        val me = call.me()
        val about = call.target(call.required("userId"))
        val reason = call.required("reason").takeIf { it in COMPLAINTS } ?: refused("bad_reason", "default" to "Unknown reason")
        store.userComplaints += Triple(me.id, about.id, reason + ": " + call.json?.string("comment").orEmpty())
        ok()
    }
    get("api/v3/users/photo_layers") { call ->
        call.me()
        ok("photo_layers" to store.photolayers.map { mapOf("id" to it.first, "image_url" to it.second) })
    }
    post("api/v3/users/set_photo_layer") { call ->
        val me = call.me()
        val id = call.json?.string("id")
        if (id != null && store.photolayers.none { it.first == id }) refused("not_found", "default" to "No photolayer $id")
        me.photolayerId = id
        ok("user" to server.userJson(me, me))
    }

    // Lists and follows
    get("api/v2/users/all") { call -> val me = call.me(); call.usersPage(store.users.values.filter { it.signedUp }, me) }
    get("api/v2/users/following/{userId}") { call -> val me = call.me(); call.usersPage(store.following(call.target(call.pathParam("userId")).id), me) }
    get("api/v2/users/followers/{userId}") { call -> val me = call.me(); call.usersPage(store.followers(call.target(call.pathParam("userId")).id), me) }
    get("api/privatemessages/contacts") { call -> val me = call.me(); call.usersPage(call.contacts(me), me) }
    get("api/v2/users/autocomplete") { call ->
        val me = call.me()
        val text = call.query("search_text").orEmpty()
        ok("users" to store.users.values.filter { it.signedUp && it.matches(text) }.sortedBy { it.id }.map { server.userJson(it, me) })
    }
    get("api/privatemessages/contacts_autocomplete") { call ->
        val me = call.me()
        val text = call.query("search_text").orEmpty()
        ok("users" to call.contacts(me).filter { it.matches(text) }.map { server.userJson(it, me) })
    }
    post("api/v2/users/by_ids") { call ->
        val me = call.me()
        ok("users" to call.queryAll("ids").map { call.target(it) }.map { server.userJson(it, me) })
    }
    post("api/v3/users/get_users_installed_app") { call ->
        val me = call.me()
        val app = call.required("app_name")
        ok("users" to store.users.values.filter { app in it.devices.values }.sortedBy { it.id }.map { server.userJson(it, me) })
    }
    get("api/v2/users/follow/{id}") { call ->
        val me = call.me()
        val whom = call.target(call.pathParam("id"))
        if (whom.id == me.id) refused("bad_request", "default" to "You can't follow yourself")
        if (store.follows.add(me.id to whom.id))
            store.notify(whom.id, "new_follower", "<b>${me.fullName}</b> подписался на ваши обновления", me.id, me.id)
        ok()
    }
    get("api/v2/users/unfollow/{id}") { call ->
        store.follows.remove(call.me().id to call.target(call.pathParam("id")).id)
        ok()
    }
    post("api/privatemessages/invite_user") { call ->
        call.me()
        store.invited += call.target(call.required("user_id")).id
        ok()
    }
    get("api/v3/settings/chat_api_url") { call -> call.me(); ok("data" to server.apiUrl) }
    get("apigateway/api/users/cv") { call ->
        call.me()
        val u = call.target(call.required("id"))
        val lines = listOf(u.fullName, u.position, u.subdivision, u.region, u.about, u.hobby) +
            u.works.map { "${it.asJsonObject.string("title").orEmpty()} ${it.asJsonObject.string("position").orEmpty()}" } +
            u.educations.map { it.asJsonObject.string("title").orEmpty() }
        ok("data" to Base64.getEncoder().encodeToString(pdf(lines.filter(String::isNotBlank))))
    }
}

/** A one-page PDF with [lines] of text (Latin-1 only; other letters become '?'). */
private fun pdf(lines: List<String>): ByteArray {
    val text = lines.joinToString(" T* ") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj" }
    val content = "BT /F1 12 Tf 14 TL 50 780 Td $text ET"
    val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
