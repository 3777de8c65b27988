// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of SearchService (src/main/java/ru/brivavia/data/network/services/SearchService.kt):
// the search over what the store holds: people, publications the user may read, groups, topics,
// wiki pages and files, each list with its count.
package ru.kingdom.standin

fun Routes.searchEndpoints(server: BackendStandIn) {
    val store = server.store
    get("api/v2/search/autocomplete") { call ->
        val me = call.user()
        val text = call.required("autocomplete_text").trim()
        fun String?.hit() = text.isNotEmpty() && this?.contains(text, ignoreCase = true) == true
        fun list(items: List<Any?>) = mapOf("items" to items, "count" to items.size)
        val users = store.users.values.filter { u ->
            u.signedUp && listOf(u.fullName, u.position, u.subdivision, u.email).any { it.hit() }
        }.sortedBy { it.id }
        val posts = store.posts.values.filter { store.mayRead(it, me.id) }.sortedByDescending { it.id }
        val files = store.files.values.filter { f ->
            f.name.hit() && (f.ownerId == me.id || posts.any { f.id in it.fileIds } ||
                store.folders.values.any { f.id in it.fileIds && store.mayRead(it.groupId?.let { g -> store.groups[g] }, me.id) })
        }.sortedByDescending { it.id.toLong() }
        ok("items" to mapOf("users" to list(users.map { server.userJson(it, me) }),
            "user_items" to list(posts.filter { it.text.hit() || it.title.hit() }.map { server.postJson(it, me.id) }),
            "groups" to list(store.groups.values.filter { store.maySee(it, me.id) && it.title.hit() }.sortedBy { it.title.lowercase() }.map { server.groupJson(it, me.id) }),
            "tags" to list(store.topics.values.filter { it.label.hit() || it.title.hit() }.sortedBy { it.label }.map { server.topicJson(it) }),
            "wikies" to list(store.wikis.values.filter { w -> store.mayRead(w.groupId?.let { store.groups[it] }, me.id) && (w.name.hit() || w.bodyHtml.replace(Regex("<[^>]*>"), " ").hit()) }
                .sortedBy { it.name }.map { server.wikiShortJson(it) }),
            "files" to list(files.map { server.fileJson(it) })))
    }
}
