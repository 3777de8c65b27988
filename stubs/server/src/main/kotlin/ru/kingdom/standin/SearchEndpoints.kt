// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of SearchService (src/main/java/ru/brivavia/data/network/services/SearchService.kt):
// the search over what the store holds. It holds users; the other tabs (posts, groups, tags,
// wiki pages, files) are searched once their tables are added.
package ru.kingdom.standin

fun Routes.searchEndpoints(server: BackendStandIn) {
    get("api/v2/search/autocomplete") { call ->
        val me = call.user()
        val text = call.required("autocomplete_text").trim()
        val users = server.store.users.values.filter { u ->
            u.signedUp && text.isNotEmpty() && listOf(u.fullName, u.position, u.subdivision, u.email.orEmpty())
                .any { it.contains(text, ignoreCase = true) }
        }.sortedBy { it.id }
        val none = mapOf("items" to emptyList<Any>(), "count" to 0)
        ok("items" to mapOf("users" to mapOf("items" to users.map { server.userJson(it, me) }, "count" to users.size),
            "user_items" to none, "groups" to none, "tags" to none, "wikies" to none, "files" to none))
    }
}
