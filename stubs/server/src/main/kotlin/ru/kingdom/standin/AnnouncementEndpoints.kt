// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of AnnouncementService (src/main/java/ru/brivavia/data/network/services/
// AnnouncementService.kt) and the creation of announcements (PublicationsService). An announcement
// is a publication of type Announcement, with the same id.
package ru.kingdom.standin

fun Routes.announcementEndpoints(server: BackendStandIn) {
    val store = server.store

    fun announcementJson(p: Post, viewer: Long): Map<String, Any?> {
        val image = p.previewFileId?.let { store.files[it] }?.let { server.fileUrl(it) }
        return mapOf("id" to p.id, "preview_title" to p.title, "title" to p.title, "text" to htmlOf(p.text),
            "small_image_url" to image, "large_image_url" to image, "date_created" to p.created.toString(),
            "is_viewed" to (viewer in p.viewers), "group_id" to (p.groupId ?: 0L),
            "comments_count" to store.comments.values.count { it.postId == p.id }, "views_count" to p.viewers.size,
            "shares_count" to store.posts.values.count { it.sharedId == p.id }, "likes_count" to p.likers.size,
            "already_liked" to (viewer in p.likers))
    }

    fun Call.announcements(): List<Post> {
        val me = user().id
        return store.posts.values.filter { it.type == "Announcement" && store.mayRead(it, me) }.sortedByDescending { it.id }
    }

    post("api/v3/announcements/create") { call ->
        val me = call.user()
        val group = call.jsonLong("group_id")
        if (group != null && store.groups[group]?.creatorId != me.id) refuse("access_denied", "Only the group's admin publishes its announcements")
        val files = call.checkedFiles(call.json?.get("attachment_file_ids"))
        val preview = call.json?.string("preview_image_filename")?.takeIf { it.isNotEmpty() }
            ?.also { if (!store.files.containsKey(it)) refuse("file_not_found", "No file $it") }
        val p = call.newPost("Announcement", call.jsonText("text"), group, files)
        p.title = call.jsonText("title")
        p.previewFileId = preview
        ok("id" to p.id)
    }

    // Without group_id: one source per group (group_detail null for those outside groups), the
    // groups the user is in; with it, that group's announcements.
    get("api/v3/announcements/get") { call ->
        val me = call.user().id
        val groupId = call.query("group_id")?.toLongOrNull()
        if (groupId != null) return@get ok("data" to call.announcements().filter { it.groupId == groupId }.map { announcementJson(it, me) })
        val sources = call.announcements().filter { p -> p.groupId == null || store.groups[p.groupId]?.members?.contains(me) == true }
            .groupBy { it.groupId }
        ok("data" to sources.map { (gid, posts) ->
            val g = gid?.let { store.groups[it] }
            mapOf("group_detail" to g?.let { mapOf("id" to it.id, "small_image_url" to null, "large_image_url" to null, "title" to it.title) },
                "announcements_preview" to posts.map { announcementJson(it, me) })
        }.sortedBy { it["group_detail"] != null })
    }

    get("api/v3/announcements/markAsViewed") { call ->
        val p = call.publication(call.query("id")?.toLongOrNull())
        if (p.type != "Announcement") refuse("not_an_announcement", "Publication ${p.id} is not an announcement")
        p.viewers += call.user().id
        ok()
    }
}
