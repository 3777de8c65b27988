// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of TopicsService (src/main/java/ru/brivavia/data/network/services/
// TopicsService.kt). Topics are the hashtags of the publications' texts.
package ru.kingdom.standin

fun Routes.topicEndpoints(server: BackendStandIn) {
    val store = server.store
    get("api/v2/topics/autocomplete") { call ->
        call.user()
        val text = call.query("search_text").orEmpty().trim().removePrefix("#").lowercase()
        val found = store.topics.values.filter { it.label.contains(text) || it.title.lowercase().contains(text) }
            .sortedWith(compareBy({ !it.label.startsWith(text) }, { it.label })).take(20)
        ok("topics" to found.map { server.topicJson(it) })
    }
}

fun BackendStandIn.topicJson(t: Topic) = mapOf("id" to t.id, "label" to t.label, "created_at" to t.created.toString(),
    "web_url" to "brivavia://tags/${t.label}", "url" to "${baseUrl}api/v3/messages/by_topic_label/${t.label}", "title" to t.title, "photo_file_url" to null)
