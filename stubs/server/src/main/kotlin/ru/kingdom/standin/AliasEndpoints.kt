// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of AliasService (src/main/java/ru/brivavia/data/alias/AliasService.kt), users part:
// a user by the alias of their profile address. Group and file aliases belong to those areas.
package ru.kingdom.standin

fun Routes.aliasEndpoints(server: BackendStandIn) {
    get("api/v3/users/alias") { call ->
        val me = call.user()
        val alias = call.required("alias")
        val user = server.store.users.values.firstOrNull { mainAlias(it).equals(alias, true) }
            ?: refused("user_not_found", "default" to "No user $alias")
        ok("user" to server.userJson(user, me))
    }
}
