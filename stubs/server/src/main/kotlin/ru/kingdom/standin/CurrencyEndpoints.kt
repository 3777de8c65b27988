// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of CurrencyService (src/main/java/ru/brivavia/data/network/services/CurrencyService.kt):
// the wallet's state, its personal transactions (pages from 0) and its text sections.
package ru.kingdom.standin

import kotlin.math.ceil

fun Routes.currencyEndpoints(server: BackendStandIn) {
    val store = server.store
    fun currency() = store.currency ?: refused("wallets_disabled", "default" to "The portal has no wallets")

    get("apigateway/api/mobile/wallets/state") { call ->
        val me = call.user()
        val (name, icon) = currency()
        ok("data" to mapOf("wallet" to mapOf("balance" to me.balance),
            "settings" to mapOf("currency_settings" to mapOf("name" to name, "base64_file" to icon),
                "text_settings" to store.walletTexts.map { mapOf("section_id" to it.key, "text" to it.value) },
                "banner_settings" to emptyMap<String, Any>(), "shop_url" to store.shopUrl, "code" to name),
            "user" to mapOf("is_admin" to me.isAdmin)))
    }
    get("apigateway/api/mobile/wallets/transactions/personal") { call ->
        val me = call.user()
        currency()
        val page = call.required("page").toInt()
        val size = call.required("itemsPerPage").toInt().coerceAtLeast(1)
        val mine = store.transfers.filter { it.toId == me.id || it.fromId == me.id }.sortedByDescending { it.id }
        val pages = ceil(mine.size / size.toDouble()).toInt()
        ok("data" to mapOf("current_page" to page, "total_pages" to pages, "remain_pages" to (pages - page - 1).coerceAtLeast(0),
            "items" to mine.drop(page * size).take(size).map { t ->
                val accrual = t.toId == me.id
                val other = (if (accrual) t.fromId else t.toId)?.let { store.users[it] }
                val badge = t.badgeId?.let { store.badges[it] }
                mapOf("amount" to t.amount, "sender_name" to other?.fullName, "sender_id" to (other?.id ?: 0),
                    "sender_photo" to other?.let(server::photoUrl), "alias" to other?.let(::mainAlias),
                    "description" to t.description, "creation_date" to t.at.toInstant().toString(),
                    "type" to if (accrual) "accrual" else "withdrawal",
                    "badge_icon" to badge?.icon, "badge_title" to badge?.title, "badge_description" to badge?.description)
            }))
    }
    get("apigateway/api/mobile/wallets/settings/text_settings/{section}") { call ->
        call.user()
        currency()
        val section = call.pathParam("section")
        val text = store.walletTexts[section] ?: refused("not_found", "default" to "No text ")
        ok("data" to mapOf("section_id" to section, "text" to text))
    }
}
