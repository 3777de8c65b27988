// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of AliasService (src/main/java/ru/brivavia/data/alias/AliasService.kt): a user
// by the alias of their profile address, a group by its alias, a file's temporary link by the file's id.
package ru.kingdom.standin

fun Routes.aliasEndpoints(server: BackendStandIn) {
    get("api/v3/users/alias") { call ->
        val me = call.user()
        val alias = call.required("alias")
        val user = server.store.users.values.firstOrNull { mainAlias(it).equals(alias, true) }
            ?: refused("user_not_found", "default" to "No user $alias")
        ok("user" to server.userJson(user, me))
    }
    get("api/v3/groups/alias") { call ->
        val me = call.user()
        val alias = call.required("alias")
        val group = server.store.groups.values.firstOrNull { it.alias.equals(alias, true) && server.store.maySee(it, me.id) }
            ?: refused("group_not_found", "default" to "No group $alias")
        ok("group" to server.groupJson(group, me.id))
    }
    get("api/v3/files/GetLinkToFileById") { call ->
        call.user()
        val id = call.required("id")
        val f = server.store.files[id] ?: refused("file_not_found", "default" to "No file $id")
        ok("data" to mapOf("link" to server.tempLink(f.id), "token" to null, "title" to f.name, "extension" to f.extension, "size" to f.bytes.size.toLong()))
    }
}
