// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of StateService (src/main/java/ru/brivavia/data/network/services/StateService.kt):
// the signed-in user's state (rights, wallet, the portal's features).
package ru.kingdom.standin

fun Routes.stateEndpoints(server: BackendStandIn) {
    get("api/v3/state/get") { call ->
        val me = call.user()
        val store = server.store
        val wallets = store.currency?.let { (name, icon) ->
            mapOf("wallet" to mapOf("balance" to me.balance),
                "settings" to mapOf("currency_settings" to mapOf("name" to name, "base64_file" to icon), "shop_url" to store.shopUrl),
                "user" to mapOf("is_admin" to me.isAdmin))
        }
        ok("data" to mapOf(
            "user" to mapOf("create_announcements_allowed" to me.isAdmin, "can_publish_to_least_one_group" to me.isAdmin,
                "can_publish_announcements_to_least_one_group" to me.isAdmin),
            "wallets" to wallets,
            "features" to (store.features + listOfNotNull(wallets?.let { "wallets" })).sorted()))
    }
}
