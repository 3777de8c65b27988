/*
 * Creates an event as one user and follows it from a second user's point of view: it first appears
 * among invited events, and after the guest marks attendance it leaves that list and shows up
 * among near events with both users and their attend values. StandInSession.signIn switches which
 * user the repository acts for between these steps.
 */
package ru.brivavia.data.events

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.data.publications.PublicationsNetworkApi
import ru.brivavia.events.EventAttendanceBody
import ru.brivavia.events.YearEvents
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.StandInSession

@RunWith(BackendTestRunner::class)
class EventsRepositoryTest {
    private val standIn = StandInSession()
    private val events = EventsRepository(standIn.schedulers)

    /**
     * Flattens years into months into events and returns the event with this id, or null if it is
     * absent.
     */
    private fun List<YearEvents>.find(id: Long) = flatMap { y -> y.months.flatMap { it.events } }.find { it.id == id }

    @Test
    fun invitedEventsMoveToNearOnceAttendedAndShowTheirParticipants() {
        val owner = standIn.signIn("Gleb")
        // The 150 passed after the start time is the length in minutes: 09:00 plus 150 minutes
        // gives the 11:30 end in completedDate.
        val id = PublicationsNetworkApi(standIn.schedulers).createEvent("Hike", "Water", "Forest", "2031-06-02 09:00", 150, null, null).blockingGet()
        assertEquals("02-06-2031, 09:00 — 11:30", events.getMyEvents().blockingGet().find(id)!!.completedDate)

        val guest = standIn.signIn("Dina")
        val invited = events.getInvitedEvents().blockingGet()
        assertTrue(invited.single { it.year == 2031 }.months.single { it.month == 6 }.events.any { it.id == id })
        // "MaybeAttending" is stored as attend 1 for the guest, while the owner's own entry stays
        // at 0.
        events.attendEvent(EventAttendanceBody(id, "MaybeAttending")).blockingAwait()

        assertEquals(null, events.getInvitedEvents().blockingGet().find(id))
        val near = events.getNearEvents().blockingGet().find(id)!!
        assertEquals(1, near.attend)
        // Participants are expected in the order owner first, then guest.
        assertEquals(listOf(owner.id to 0, guest.id to 1), near.eventUsers.map { it.userId to it.attend })
        assertTrue(events.getPastEvents().blockingGet().find(id) == null)
    }
}
