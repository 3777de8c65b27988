// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of WikiService (src/main/java/ru/brivavia/data/network/services/WikiService.kt).
package ru.kingdom.standin

fun BackendStandIn.wikiUrl(w: WikiPage) = "${baseUrl}api/v2/wiki/by_id/${w.id}"

fun BackendStandIn.wikiShortJson(w: WikiPage) = mapOf("id" to w.id, "name" to w.name, "web_url" to "${baseUrl}Wiki/${w.id}",
    "url" to wikiUrl(w), "body_short_text" to w.bodyHtml.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(200))

fun Routes.wikiEndpoints(server: BackendStandIn) {
    val store = server.store
    get("api/v2/wiki/by_id/{id}") { call ->
        val id = call.pathParam("id").toLongOrNull()
        val w = id?.let { store.wikis[it] }?.takeIf { store.mayRead(it.groupId?.let { g -> store.groups[g] }, call.user().id) }
            ?: refuse("wiki_not_found", "No wiki page $id")
        ok("wiki" to mapOf("id" to w.id, "name" to w.name, "web_url" to "${server.baseUrl}Wiki/${w.id}", "url" to server.wikiUrl(w), "body_html" to w.bodyHtml))
    }
}
