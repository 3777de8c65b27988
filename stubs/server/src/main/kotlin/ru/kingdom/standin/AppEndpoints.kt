// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of AppService (src/main/java/ru/brivavia/data/network/services/AppService.kt):
// the portal's applications by alias (shop, marathon, ...).
package ru.kingdom.standin

fun Routes.appEndpoints(server: BackendStandIn) {
    get("api/v3/appsUrl/get_by_alias") { call ->
        call.user()
        ok("data" to server.store.apps[call.required("alias")]?.let { (code, url) -> mapOf("code" to code, "url" to url) })
    }
}
