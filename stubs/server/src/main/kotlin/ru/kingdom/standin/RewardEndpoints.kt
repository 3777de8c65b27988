// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of RewardService (src/main/java/ru/brivavia/data/network/services/RewardService.kt):
// the portal's badges, and how many of each a user may still give this month.
package ru.kingdom.standin

import java.time.ZoneOffset
import java.time.ZonedDateTime

fun Routes.rewardEndpoints(server: BackendStandIn) {
    val store = server.store
    fun badge(id: String) = id.toLongOrNull()?.let { store.badges[it] } ?: refused("badge_not_found", "default" to "No badge $id")

    get("api/v3/badges/by_id/{id}") { call ->
        call.user()
        val b = badge(call.pathParam("id"))
        ok("badge" to mapOf("id" to b.id, "title" to b.title, "description" to b.description, "large_icon" to b.icon, "skills" to b.skills))
    }
    get("api/v3/badges/all/{id}") { call ->
        call.user()
        val giver = call.target(call.pathParam("id"))
        val monthStart = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC)
        ok("badges" to store.badges.values.sortedBy { it.id }.map { b ->
            val given = store.transfers.count { it.fromId == giver.id && it.badgeId == b.id && it.at.toInstant() >= monthStart }
            mapOf("id" to b.id, "title" to b.title, "description" to b.description, "large_icon" to b.icon, "skills" to b.skills,
                "available_amount" to (b.amountPerUser - given).coerceAtLeast(0), "accrual_currency" to b.accrual)
        })
    }
}
