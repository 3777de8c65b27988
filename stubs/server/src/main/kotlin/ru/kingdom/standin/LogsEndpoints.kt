// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of LogsService (src/main/java/ru/brivavia/data/network/services/LogsService.kt):
// the app's log lines (ServerLoggingTree's path), kept in the store.
package ru.kingdom.standin

fun Routes.logsEndpoints(server: BackendStandIn) {
    post("api/v1/logs.send") { call ->
        server.store.logs += listOf("priority", "tag", "message", "date").associateWith { call.field(it) }
            .also { if (it["message"] == null) refused("bad_request", "default" to "message is required") }
        ok()
    }
}
