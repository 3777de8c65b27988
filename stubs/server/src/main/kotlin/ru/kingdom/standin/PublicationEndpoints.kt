// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of PublicationsService (src/main/java/ru/brivavia/data/network/services/
// PublicationsService.kt): feeds, posts of each kind, likes, comments, polls, shares, complaints;
// and the JSON of posts that the other areas' answers reuse.
package ru.kingdom.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

const val FEED_PAGE = 10
const val COMMENTS_PAGE = 5

/** A refusal the app reads as a ServerError: HTTP 200 with {"status":"error"}. */
fun refuse(code: String, message: String): Nothing = throw HttpError(200, code, message)

// ---- access ----
fun Store.mayRead(group: Group?, userId: Long) = group == null || group.type == "Public" || userId in group.members
/** Hidden groups are known to their members and invited users only. */
fun Store.maySee(group: Group, userId: Long) = group.type != "PrivateHidden" || userId in group.members || userId in group.invited
fun Store.mayRead(post: Post, userId: Long) = mayRead(post.groupId?.let { groups[it] }, userId)
fun Call.publication(id: Long?): Post = id?.let { store.posts[it] }?.takeIf { store.mayRead(it, user().id) }
    ?: refuse("message_not_found", "No publication $id")
fun Call.ownPost(id: Long?): Post = publication(id).also { p ->
    val me = user().id
    if (p.authorId != me && p.groupId?.let { store.groups[it]?.creatorId } != me) refuse("access_denied", "Not the author")
}

// ---- JSON ----
fun BackendStandIn.userShortJson(id: Long) = store.users[id].let { u ->
    val photo = u?.let { photoUrl(it) }
    mapOf("id" to id, "full_name" to store.fullName(u), "url_photo" to photo, "url_photo_x2" to photo,
        "main_alias" to u?.let { store.aliasOf(it) }, "photolayer_url" to store.photolayerUrl(u))
}

fun BackendStandIn.fileUrl(f: StoredFile) = "${baseUrl}api/v2/files/download/${f.id}"

fun BackendStandIn.fileJson(f: StoredFile): Map<String, Any?> {
    val image = if (f.contentType?.startsWith("image/") == true || f.extension.lowercase() in setOf("jpg", "jpeg", "png", "gif"))
        fileUrl(f).let { mapOf("url_small" to it, "url_large" to it, "url_medium" to it, "url_ultrasmall" to it) } else null
    return mapOf("id" to f.id, "name" to f.name, "type" to f.extension, "url" to fileUrl(f), "size" to f.bytes.size.toLong(),
        "image" to image, "video_preview" to null, "provider_type" to null, "auth_token" to null)
}

fun BackendStandIn.filesJson(ids: List<String>) = ids.mapNotNull { store.files[it] }.map { fileJson(it) }
    .let { mapOf("count" to it.size, "data" to it) }

private fun BackendStandIn.likesJson(likers: Set<Long>) = likers.toList().let { l -> mapOf("count" to l.size, "data" to l.map { userShortJson(it) }) }

val HASHTAG = Regex("#([\\p{L}\\p{N}_]+)")

fun Store.labelsOf(text: String) = HASHTAG.findAll(text).map { it.groupValues[1].lowercase() }.distinct().toList()

/** Makes topics of the hashtags in [text]; a new topic keeps the spelling it was first written with. */
fun Store.addTopics(text: String) = HASHTAG.findAll(text).forEach { m ->
    topics.computeIfAbsent(m.groupValues[1].lowercase()) { Topic(newId(), it, m.groupValues[1]) }
}

/** The text as HTML: escaped, hashtags as brivavia://tags links, new lines as <br/>. */
fun htmlOf(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    .replace(HASHTAG) { "<a href=\"brivavia://tags/${it.groupValues[1].lowercase()}\">${it.value}</a>" }.replace("\n", "<br/>")

fun BackendStandIn.commentJson(c: Comment, viewer: Long, plain: Boolean = false) = mapOf(
    "id" to c.id, "created_at" to c.created.toString(), "author" to userShortJson(c.authorId),
    "body_html" to if (plain) c.text else htmlOf(c.text), "is_manual" to true, "is_helpful" to false,
    "is_editable" to (c.authorId == viewer), "attached_files" to filesJson(c.fileIds),
    "attached_wikies" to mapOf("count" to 0, "data" to emptyList<Any>()), "likes" to likesJson(c.likers))

/** Comments up to [before] (all of them when null), the last [COMMENTS_PAGE] of them unless [all]. */
fun BackendStandIn.commentsJson(p: Post, viewer: Long, before: Long? = null, all: Boolean = false): Map<String, Any?> {
    val every = store.comments.values.filter { it.postId == p.id }.sortedBy { it.id }
    val older = before?.let { b -> every.filter { it.id < b } } ?: every
    val shown = if (all) older else older.takeLast(COMMENTS_PAGE)
    val remains = older.size - shown.size
    return mapOf("count" to every.size, "data" to shown.map { commentJson(it, viewer) },
        "load_more_url" to if (remains > 0) "${baseUrl}api/v3/comments/by_message/${p.id}?before=${shown.first().id}" else null,
        "count_remains" to remains)
}

fun BackendStandIn.pollJson(p: Post, viewer: Long): Map<String, Any?> {
    val poll = p.poll!!
    return mapOf("main_html" to htmlOf(p.text), "use_multiple_choice" to poll.multiple, "anonymous_poll" to poll.anonymous,
        "allow_add_options" to poll.allowAdd, "options" to poll.options.map { o ->
            val voters = synchronized(o.voters) { o.voters.toList() }
            val shown = if (poll.anonymous) emptyList() else voters
            mapOf("text" to o.text, "votes" to mapOf("count" to voters.size, "is_voted" to (viewer in voters), "data" to shown),
                "user_ids" to shown, "voted_user_details" to shown.map { votedUserJson(it) })
        })
}

fun BackendStandIn.votedUserJson(id: Long) = mapOf("user_id" to id, "full_name" to store.fullName(store.users[id]), "url_photo" to store.users[id]?.let { photoUrl(it) })

fun BackendStandIn.postWebUrl(id: Long) = "${baseUrl}UserItems/Details/$id"

fun BackendStandIn.postJson(p: Post, viewer: Long, plain: Boolean = false, commentsMode: String? = "LastPage"): Map<String, Any?> {
    val group = p.groupId?.let { store.groups[it] }
    val shared = p.sharedId?.let { store.posts[it] }?.takeIf { store.mayRead(it, viewer) }
    val labels = store.labelsOf(p.text).mapNotNull { store.topics[it] }
    val preview = p.previewFileId?.let { store.files[it] }?.let { fileUrl(it) }
    return mapOf(
        "id" to p.id, "title" to p.title, "body_html" to if (plain) p.text else htmlOf(p.text),
        "attached_files" to filesJson(p.fileIds), "likes" to likesJson(p.likers), "created_at" to p.created.toString(),
        "author" to userShortJson(p.authorId), "view_count" to p.viewers.size,
        "shared_messages" to listOfNotNull(shared).let { mapOf("count" to it.size, "data" to it.map { s -> postJson(s, viewer) }) },
        "comments" to commentsJson(p, viewer, all = commentsMode == null),
        "web_url" to postWebUrl(p.id), "url" to "${baseUrl}api/v3/messages/by_id/${p.id}", "message_type" to p.type,
        "is_manual" to true, "is_editable" to (p.authorId == viewer), "can_delete_post" to (p.authorId == viewer || group?.creatorId == viewer),
        "attached_wikies" to p.wikiIds.mapNotNull { store.wikis[it] }.let { mapOf("count" to it.size, "data" to it.map { w -> wikiShortJson(w) }) },
        "group" to group?.let { mapOf("id" to it.id, "title" to it.title, "type" to it.type) },
        "attached_badge" to p.badgeId?.let { mapOf("id" to it, "assigned_to" to p.assignedTo.map { u -> userShortJson(u) }, "url_image" to store.badges[it]?.icon) },
        "attached_link" to p.link?.let { mapOf("url" to it.url, "title" to it.title, "description" to it.description, "url_image" to null, "url_video" to null) },
        "poll_data" to p.poll?.let { pollJson(p, viewer) },
        "topics" to if (labels.isEmpty()) null else mapOf("count" to labels.size, "data" to labels.map { mapOf("label" to it.label, "title" to it.title) }),
        "cc_users" to p.assignedTo.map { userShortJson(it) }, "is_pinned" to p.pinned, "can_pin_unpin_post" to false,
        "event_data" to p.event?.let {
            mapOf("title" to it.title, "location" to it.place, "datetime" to it.start.atZone(java.time.ZoneId.systemDefault()).toOffsetDateTime().toString(),
                "duration_minutes" to it.minutes)
        },
        "announcement_images" to preview?.let { mapOf("small_image" to it, "large_image" to it, "ultrasmall_image" to it) },
        "idea_data" to p.idea?.let { mapOf("title" to p.title, "problem" to it.problem, "solution" to it.solution, "results" to it.results, "status" to it.status) },
        "target_banner" to p.banner?.let { b -> store.files[b.imageFileId]?.let { mapOf("image_url" to fileUrl(it), "url" to b.url) } })
}

/** One page (from 0) of [posts], newest first unless sorted; load_more_url is [path] without the page. */
fun Call.feed(path: String, posts: Sequence<Post>, sorted: Boolean = false): Map<String, Any?> {
    val me = user().id
    val page = query("page")?.toIntOrNull() ?: 0
    val all = posts.filter { store.mayRead(it, me) }.toList().let { if (sorted) it else it.sortedByDescending { p -> p.id } }
    val more = all.size > (page + 1) * FEED_PAGE
    return ok("messages" to all.drop(page * FEED_PAGE).take(FEED_PAGE).map { server.postJson(it, me) },
        "load_more_url" to if (more) server.baseUrl + path else null)
}

// ---- request fields ----
fun Call.jsonLong(name: String): Long? = json?.get(name)?.takeUnless { it.isJsonNull }?.asString?.toLongOrNull()
fun Call.jsonText(name: String): String = json?.string(name) ?: refuse("missing_field", "$name is required")
/** File ids as a JSON list or as one string "a, b". */
fun ids(e: JsonElement?): List<String> = when {
    e == null || e.isJsonNull -> emptyList()
    e is JsonArray -> e.map { it.asString }
    else -> e.asString.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}

fun Call.checkedFiles(e: JsonElement?): List<String> = ids(e).onEach { if (!store.files.containsKey(it)) refuse("file_not_found", "No file $it") }

/** A new post by the caller, in the group [groupId] (which the caller must have joined). */
fun Call.newPost(type: String, text: String, groupId: Long?, fileIds: List<String> = emptyList()): Post {
    val me = user()
    groupId?.let { id ->
        val g = store.groups[id]?.takeIf { store.maySee(it, me.id) } ?: refuse("group_not_found", "No group $id")
        if (me.id !in g.members) refuse("access_denied", "Join the group to publish in it")
    }
    store.addTopics(text)
    return Post(store.newId(), me.id, type, text, groupId).also { it.fileIds = fileIds; store.posts[it.id] = it }
}

fun Routes.publicationEndpoints(server: BackendStandIn) {
    val store = server.store

    // ---- feeds ----
    get("api/v3/messages/all") { it.feed("api/v3/messages/all", store.posts.values.asSequence()) }
    get("api/v3/messages/recommended") { call ->
        val score = { p: Post -> p.likers.size + 2 * store.comments.values.count { it.postId == p.id } + store.posts.values.count { it.sharedId == p.id } }
        call.feed("api/v3/messages/recommended", store.posts.values.sortedWith(compareByDescending(score).thenByDescending { it.id }).asSequence(), sorted = true)
    }
    get("api/v3/messages/following") { call ->
        val me = call.user().id
        val followed = store.following(me).map { it.id }
        call.feed("api/v3/messages/following", store.posts.values.asSequence()
            .filter { it.authorId in followed || it.groupId?.let { g -> store.groups[g]?.members?.contains(me) } == true })
    }
    get("api/v3/messages/from_user/{id}") { call ->
        val id = call.pathParam("id").toLong()
        val all = call.query("showAll") == "true"
        call.feed("api/v3/messages/from_user/$id?showAll=$all", store.posts.values.asSequence()
            .filter { it.authorId == id || (all && id in it.assignedTo) })
    }
    get("api/v3/messages/in_group/{id}") { call ->
        val id = call.pathParam("id").toLong()
        store.groups[id]?.takeIf { store.maySee(it, call.user().id) } ?: refuse("group_not_found", "No group $id")
        call.feed("api/v3/messages/in_group/$id", store.posts.values.asSequence().filter { it.groupId == id })
    }
    get("api/v3/messages/by_topic_label/{label}") { call ->
        val label = call.pathParam("label").lowercase()
        call.feed("api/v3/messages/by_topic_label/${java.net.URLEncoder.encode(label, "UTF-8")}",
            store.posts.values.asSequence().filter { label in store.labelsOf(it.text) })
    }
    get("api/v3/messages/announcements") { call ->
        call.feed("api/v3/messages/announcements", store.posts.values.asSequence().filter { it.type == "Announcement" })
    }
    get("api/v3/users/update_defaultfeedtype") { call ->
        val type = call.required("feedType")
        if (type !in setOf("My", "Recommended", "AllPublic", "Following")) refuse("bad_feed_type", "Unknown feed type $type")
        store.feedTypes[call.user().id] = type
        ok()
    }

    // ---- one post ----
    fun Call.one(plain: Boolean): Any {
        val p = publication(pathParam("id").toLongOrNull())
        p.viewers += user().id
        return ok("message" to server.postJson(p, user().id, plain, query("comments_mode")))
    }
    get("api/v3/messages/by_id/{id}") { it.one(false) }
    get("api/v3/messages/by_id_plain_text/{id}") { it.one(true) }

    // ---- creating ----
    post("api/v3/messages/create") { call ->
        val p = call.newPost("Text", call.jsonText("text"), call.jsonLong("to_group_id"), call.checkedFiles(call.json?.get("file_ids")))
        ok("message_id" to p.id)
    }
    post("api/v2/messages/create_poll") { call ->
        val j = call.json ?: refuse("missing_field", "body")
        val options = j.string("questionOptions").orEmpty().split(", ").map { it.trim() }.filter { it.isNotEmpty() }
        if (options.size < 2) refuse("poll_options", "A poll needs two options")
        val p = call.newPost("Poll", call.jsonText("text"), call.jsonLong("to_group_id"), call.checkedFiles(j.get("file_ids")))
        p.poll = Poll(options.map { PollOption(it) }.toMutableList(), j.flag("use_multiple_choice"), j.flag("is_anonymous_poll"), j.flag("allowUserAddOption"))
        ok("message_id" to p.id)
    }
    post("api/v2/messages/create_idea") { call ->
        val p = call.newPost("Idea", "", call.jsonLong("to_group_id"), call.checkedFiles(call.json?.get("file_ids")))
        p.title = call.jsonText("title")
        p.idea = IdeaInfo(call.jsonText("problem"), call.jsonText("solution"), call.jsonText("results"))
        ok("message_id" to p.id)
    }
    post("api/v2/messages/create_event") { call ->
        val start = runCatching { LocalDateTime.parse(call.jsonText("date"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) }
            .getOrElse { refuse("bad_date", "date must be yyyy-MM-dd HH:mm") }
        val minutes = call.jsonLong("duration")?.takeIf { it >= 0 } ?: refuse("bad_duration", "duration must be minutes")
        val p = call.newPost("PublisherEvent", call.jsonText("text"), call.jsonLong("to_group_id"), call.checkedFiles(call.json?.get("file_ids")))
        p.title = call.jsonText("title")
        p.event = EventInfo(p.title!!, call.jsonText("place"), start, minutes).also { it.attendance[p.authorId] = 0 }
        ok("message_id" to p.id)
    }
    post("api/v3/messages/create_badge") { call ->
        val users = ids(call.json?.get("assign_to_user_ids")).map { it.toLongOrNull()?.takeIf { id -> store.users.containsKey(id) } ?: refuse("user_not_found", "No user $it") }
        if (users.isEmpty()) refuse("missing_field", "assign_to_user_ids is required")
        val p = call.newPost("Badge", call.jsonText("text"), null)
        p.badgeId = call.jsonLong("badge_id") ?: refuse("missing_field", "badge_id is required")
        p.assignedTo = users
        ok("message_id" to p.id)
    }
    post("api/v3/messages/share_post") { call ->
        val shared = call.publication(call.jsonLong("shared_useritem_id"))
        val group = call.jsonLong("to_group_id").takeIf { call.json?.string("share_to") == "Group" }
        val p = call.newPost("Text", call.json?.string("text").orEmpty(), group)
        p.sharedId = shared.sharedId ?: shared.id
        p.assignedTo = ids(call.json?.get("assign_to_user_ids")).mapNotNull { it.toLongOrNull() }.filter { store.users.containsKey(it) }
        ok()
    }
    post("api/v3/messages/complain") { call ->
        val p = call.publication(call.jsonLong("userItemId"))
        val reason = call.jsonText("reason")
        if (reason !in setOf("RulesViolation", "SpamAndExperienceFarming", "CurrencyCheating", "ViolenceAndHostility", "MaterialsForAdults"))
            refuse("bad_reason", "Unknown reason $reason")
        store.complaints += Complaint(p.id, call.user().id, reason, call.json?.string("comment").orEmpty())
        ok()
    }

    // ---- editing, deleting, likes ----
    fun Call.edit(announcement: Boolean): Any {
        val p = publication(jsonLong("id"))
        if (p.authorId != user().id) refuse("access_denied", "Not the author")
        if (announcement != (p.type == "Announcement")) refuse("wrong_type", "Not ${if (announcement) "an" else "a plain"} publication")
        p.text = jsonText("text")
        store.addTopics(p.text)
        if (announcement) p.title = jsonText("title")
        return ok("message" to server.postJson(p, user().id))
    }
    post("api/v3/messages/edit") { it.edit(false) }
    post("api/v3/messages/edit_announcement") { it.edit(true) }
    get("api/v3/messages/delete/{id}") { call ->
        val p = call.ownPost(call.pathParam("id").toLongOrNull())
        store.posts.remove(p.id)
        store.comments.values.removeIf { it.postId == p.id }
        ok()
    }
    get("api/v3/messages/addlike/{id}") { call -> call.publication(call.pathParam("id").toLongOrNull()).likers += call.user().id; ok() }
    get("api/v3/messages/removelike/{id}") { call -> call.publication(call.pathParam("id").toLongOrNull()).likers -= call.user().id; ok() }

    // ---- comments ----
    fun Call.comment(id: Long?): Comment = id?.let { store.comments[it] }?.also { publication(it.postId) } ?: refuse("comment_not_found", "No comment $id")
    fun Call.ownComment(id: Long?) = comment(id).also { if (it.authorId != user().id) refuse("access_denied", "Not the author") }
    post("api/v2/comments/create") { call ->
        val p = call.publication(call.jsonLong("message_id"))
        val text = call.json?.string("text").orEmpty()
        val files = call.checkedFiles(call.json?.get("file_ids"))
        if (text.isBlank() && files.isEmpty()) refuse("empty_comment", "A comment needs text or files")
        Comment(store.newId(), p.id, call.user().id, text, files).also { store.comments[it.id] = it }
        ok()
    }
    get("api/v3/comments/by_message/{id}") { call ->
        val p = call.publication(call.pathParam("id").toLongOrNull())
        ok("comments" to server.commentsJson(p, call.user().id, call.query("before")?.toLongOrNull()))
    }
    get("api/v3/comments/plain_text/{id}") { call -> ok("data" to call.ownComment(call.pathParam("id").toLongOrNull()).text) }
    get("api/v3/comments/edit") { call ->
        call.ownComment(call.query("commentId")?.toLongOrNull()).text = call.required("text")
        ok()
    }
    get("api/v3/comments/delete") { call ->
        val c = call.comment(call.query("commentId")?.toLongOrNull())
        val me = call.user().id
        if (c.authorId != me && store.posts[c.postId]?.authorId != me) refuse("access_denied", "Not the author")
        store.comments.remove(c.id)
        ok()
    }
    get("api/v2/comments/addlike/{id}") { call -> call.comment(call.pathParam("id").toLongOrNull()).likers += call.user().id; ok() }
    get("api/v2/comments/removelike/{id}") { call -> call.comment(call.pathParam("id").toLongOrNull()).likers -= call.user().id; ok() }

    // ---- polls ----
    fun Call.poll(id: Long?): Pair<Post, Poll> = publication(id).let { p -> p to (p.poll ?: refuse("not_a_poll", "Publication $id is not a poll")) }
    fun Call.vote(p: Post, poll: Poll, chosen: List<Int>) {
        val me = user().id
        if (chosen.any { it !in poll.options.indices }) refuse("bad_option", "No such option")
        if (!poll.multiple && chosen.distinct().size > 1) refuse("single_choice", "This poll takes one option")
        poll.options.forEachIndexed { i, o -> if (i in chosen) o.voters += me else o.voters -= me }
    }
    fun Call.addOption(p: Post, poll: Poll, text: String) {
        if (!poll.allowAdd && p.authorId != user().id) refuse("access_denied", "Options can't be added to this poll")
        if (text.isBlank() || poll.options.any { it.text.equals(text.trim(), true) }) refuse("bad_option", "Empty or repeated option")
        poll.options += PollOption(text.trim())
    }
    post("api/v3/polls/Update_voted_options") { call ->
        val (p, poll) = call.poll(call.jsonLong("message_id"))
        call.vote(p, poll, (call.json?.get("voted_options") as? JsonArray)?.map { it.asInt } ?: emptyList())
        ok("data" to server.pollJson(p, call.user().id))
    }
    post("api/v3/polls/Add_option") { call ->
        val (p, poll) = call.poll(call.jsonLong("message_id"))
        call.addOption(p, poll, call.jsonText("option"))
        ok("data" to server.pollJson(p, call.user().id))
    }
    get("api/v2/polls/add_vote") { call ->
        val (p, poll) = call.poll(call.query("message_id")?.toLongOrNull())
        val i = call.required("option_index").toInt()
        val mine = poll.options.indices.filter { call.user().id in poll.options[it].voters }
        call.vote(p, poll, if (poll.multiple) mine + i else listOf(i))
        ok()
    }
    get("api/v2/polls/remove_vote") { call ->
        val (p, poll) = call.poll(call.query("message_id")?.toLongOrNull())
        val i = call.required("option_index").toInt()
        call.vote(p, poll, poll.options.indices.filter { it != i && call.user().id in poll.options[it].voters })
        ok()
    }
    get("api/v2/polls/add_option") { call ->
        val (p, poll) = call.poll(call.query("message_id")?.toLongOrNull())
        call.addOption(p, poll, call.required("option"))
        ok()
    }
    // voters of one option, pages from 1
    get("api/v3/polls/get_voted_user_details") { call ->
        val id = call.query("message_id")?.toLongOrNull()
        val (_, poll) = call.poll(id)
        if (poll.anonymous) refuse("anonymous_poll", "The poll is anonymous")
        val index = call.required("option_index").toInt()
        val voters = poll.options.getOrNull(index)?.voters?.let { synchronized(it) { it.toList() } } ?: refuse("bad_option", "No option $index")
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        ok("data" to voters.drop((page - 1) * FEED_PAGE).take(FEED_PAGE).map { server.votedUserJson(it) },
            "load_more_url" to if (voters.size > page * FEED_PAGE) "${server.baseUrl}api/v3/polls/get_voted_user_details?message_id=$id&option_index=$index" else null)
    }
}

fun JsonObject.flag(name: String): Boolean = get(name)?.takeUnless { it.isJsonNull }?.asBoolean ?: false
