// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of EventsService (src/main/java/ru/brivavia/data/network/services/
// EventsService.kt). Events are the publications made by create_event; attendance is kept on them.
package ru.kingdom.standin

import java.time.LocalDateTime
import java.time.ZoneId

val ATTENDANCE = listOf("Attending", "MaybeAttending", "NotAttending")

fun Routes.eventEndpoints(server: BackendStandIn) {
    val store = server.store

    fun eventJson(p: Post, viewer: Long): Map<String, Any?> {
        val e = p.event!!
        val userUrl = { id: Long -> "${server.baseUrl}Users/${store.users[id]?.let { store.aliasOf(it) } ?: id}" }
        return mapOf("id" to p.id, "ownerId" to p.authorId, "title" to e.title, "place" to e.place,
            "date" to e.start.atZone(ZoneId.systemDefault()).toInstant().toString(),
            "duration" to mapOf("days" to e.minutes / 1440, "hours" to e.minutes % 1440 / 60, "minutes" to e.minutes % 60, "seconds" to 0),
            "eventUsers" to e.attendance.entries.sortedBy { it.key }.map { (id, attend) ->
                mapOf("userId" to id, "eventId" to p.id, "attend" to attend, "fullName" to store.fullName(store.users[id]), "avatar" to "", "userUrl" to userUrl(id))
            },
            "userId" to viewer, "attend" to (e.attendance[viewer] ?: -1), "fullName" to store.fullName(store.users[viewer]),
            "userUrl" to userUrl(viewer), "userItemUrlForWeb" to server.postWebUrl(p.id))
    }

    /** The viewer's events that [pick] keeps, by year and month of their start. */
    fun Call.events(pick: (Post, EventInfo, Long, Boolean) -> Boolean): Any {
        val me = user().id
        val now = LocalDateTime.now()
        val events = store.posts.values.filter { it.event != null && store.mayRead(it, me) }
            .filter { pick(it, it.event!!, me, it.event!!.start.plusMinutes(it.event!!.minutes).isBefore(now)) }
            .sortedBy { it.event!!.start }
        return ok("data" to events.groupBy { it.event!!.start.year }.map { (year, inYear) ->
            mapOf("year" to year, "months" to inYear.groupBy { it.event!!.start.monthValue }.map { (month, inMonth) ->
                mapOf("month" to month, "events" to inMonth.map { eventJson(it, me) })
            })
        })
    }

    get("api/v3/events/my") { call -> call.events { p, _, me, past -> !past && p.authorId == me } }
    get("api/v3/events/invited") { call -> call.events { p, e, me, past -> !past && p.authorId != me && !e.attendance.containsKey(me) } }
    get("api/v3/events/immediate") { call -> call.events { _, e, me, past -> !past && e.attendance[me] in setOf(0, 1) } }
    get("api/v3/events/past") { call -> call.events { p, e, me, past -> past && (p.authorId == me || e.attendance.containsKey(me)) } }
    post("api/v3/events/attend") { call ->
        val p = call.publication(call.jsonLong("id"))
        val e = p.event ?: refuse("not_an_event", "Publication ${p.id} is not an event")
        val attend = ATTENDANCE.indexOf(call.jsonText("attend")).takeIf { it >= 0 } ?: refuse("bad_attend", "attend is one of $ATTENDANCE")
        e.attendance[call.user().id] = attend
        ok()
    }
}
