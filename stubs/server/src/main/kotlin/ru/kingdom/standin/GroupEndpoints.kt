// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of GroupsService (src/main/java/ru/brivavia/data/network/services/
// GroupsService.kt): groups, their members, joining (open groups at once, the others by request or
// invitation), invitations and creation.
package ru.kingdom.standin

const val GROUPS_PAGE = 20
val GROUP_TYPES = setOf("Public", "PrivateVisible", "PrivateHidden")

fun BackendStandIn.groupJson(g: Group, viewer: Long) = mapOf(
    "id" to g.id, "createdAt" to g.created.toString(), "web_url" to "${baseUrl}Groups/${g.id}", "url" to "${baseUrl}api/v2/groups/by_id/${g.id}",
    "main_alias" to g.alias, "title" to g.title, "description" to g.description, "type" to g.type, "created_by_user_id" to g.creatorId,
    "photo_file_url" to null, "photo_file_url_large" to null, "photo_file_url_original" to null,
    "stats" to mapOf("members" to g.members.size, "messages" to store.posts.values.count { it.groupId == g.id }),
    "is_joined_by_current_user" to (viewer in g.members), "only_group_admin_can_create_posts" to g.official,
    "current_user_can_publish_announcements" to (g.creatorId == viewer))

fun Routes.groupEndpoints(server: BackendStandIn) {
    val store = server.store

    fun Call.group(id: Long?): Group = id?.let { store.groups[it] }?.takeIf { store.maySee(it, user().id) }
        ?: refuse("group_not_found", "No group $id")
    fun Call.groupByAlias(alias: String?): Group = store.groups.values.firstOrNull { it.alias == alias }?.takeIf { store.maySee(it, user().id) }
        ?: refuse("group_not_found", "No group $alias")

    /** One page (from 1) of [groups] by title; a page past the end is empty. */
    fun Call.page(path: String, groups: List<Group>): Any {
        val me = user().id
        val page = (query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val all = groups.filter { store.maySee(it, me) }.sortedBy { it.title.lowercase() }
        return ok("groups" to all.drop((page - 1) * GROUPS_PAGE).take(GROUPS_PAGE).map { server.groupJson(it, me) },
            "load_more_url" to if (all.size > page * GROUPS_PAGE) "${server.baseUrl}$path?page=${page + 1}" else null)
    }

    /** Open groups and invitations let in at once; otherwise a request waits for the admin. */
    fun Call.join(g: Group): Any {
        val me = user().id
        if (g.type == "Public" || me in g.invited) { g.members += me; g.invited -= me; g.requests -= me } else if (me !in g.members) g.requests += me
        return ok()
    }

    get("api/v2/groups/by_id/{id}") { call -> ok("group" to server.groupJson(call.group(call.pathParam("id").toLongOrNull()), call.user().id)) }
    get("api/v2/groups/all") { call -> call.page("api/v2/groups/all", store.groups.values.toList()) }
    get("api/v2/groups/by_user/{userId}") { call ->
        val id = call.pathParam("userId").toLong()
        call.page("api/v2/groups/by_user/$id", store.groups.values.filter { id in it.members })
    }
    get("api/v2/groups/autocomplete") { call ->
        val me = call.user().id
        val text = call.query("search_text").orEmpty().trim().lowercase()
        val closed = call.query("include_all_closed_groups") == "true"
        val admined = call.query("only_admined_groups") == "true"
        val found = store.groups.values.filter { g ->
            store.maySee(g, me) && g.title.lowercase().contains(text) && (closed || g.type == "Public" || me in g.members) && (!admined || g.creatorId == me)
        }.sortedBy { it.title.lowercase() }
        ok("groups" to found.map { server.groupJson(it, me) }, "load_more_url" to null)
    }
    get("api/v3/groups/create") { call ->
        val title = call.required("title").trim().ifEmpty { refuse("missing_field", "title is required") }
        val type = call.required("group_type")
        if (type !in GROUP_TYPES) refuse("bad_group_type", "Unknown group type $type")
        val g = store.addGroup(title, call.query("description").orEmpty(), type, call.user())
        ok("group" to server.groupJson(g, call.user().id))
    }
    post("api/v2/groups/join") { call -> call.join(call.group(call.query("id")?.toLongOrNull())) }
    post("api/v3/groups/join") { call -> call.join(call.groupByAlias(call.query("alias"))) }
    // The last member to leave removes the group.
    post("api/v2/groups/leave") { call ->
        val g = call.group(call.query("id")?.toLongOrNull())
        val me = call.user().id
        g.members -= me
        g.requests -= me
        if (g.members.isEmpty()) store.groups.remove(g.id)
        ok()
    }
    get("api/v3/groups/invite_progress") { call ->
        val g = call.groupByAlias(call.query("alias"))
        val me = call.user().id
        ok("data" to mapOf("join" to (me in g.members), "invite" to (me in g.requests)))
    }
    // A group's members, a page (from 1) at a time; a removed group has none.
    get("api/v2/users/by_group/{id}") { call ->
        val me = call.user().id
        val id = call.pathParam("id").toLong()
        val g = store.groups[id]?.also { if (!store.maySee(it, me)) refuse("group_not_found", "No group $id") }
        val members = g?.members?.toList().orEmpty().mapNotNull { store.users[it] }
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        ok("users" to members.drop((page - 1) * GROUPS_PAGE).take(GROUPS_PAGE).map { server.userJson(it, store.users[me]) },
            "load_more_url" to if (members.size > page * GROUPS_PAGE) "${server.baseUrl}api/v2/users/by_group/$id?page=${page + 1}" else null)
    }
    // A member adds users: the admin (or anyone, in an open group) adds them, others invite them.
    post("api/v2/groups/add_users") { call ->
        val g = call.group(call.query("group_id")?.toLongOrNull())
        val me = call.user().id
        if (me !in g.members) refuse("access_denied", "Only members add users")
        val users = call.queryAll("users_ids").map { id -> id.toLongOrNull()?.let { store.users[it] } ?: refuse("user_not_found", "No user $id") }
            .filter { it.id !in g.members }
        val direct = g.type == "Public" || g.creatorId == me
        users.forEach { u -> if (direct || u.id in g.requests) { g.members += u.id; g.requests -= u.id } else g.invited += u.id }
        val (added, invited) = users.partition { it.id in g.members }
        ok("added_to_group" to added.map { server.userJson(it, store.users[me]) }, "invited_to_group" to invited.map { server.userJson(it, store.users[me]) })
    }
}
