/*
 * Drives the event screens end to end against StandIn.server.store. Each test writes events
 * straight into the store with the event helper, signs a fresh user in, and walks from the event
 * list to a type list, a single event or its participants. It then checks what the screen shows or
 * what the store holds after a tap. Titles carry a user's id, so text lookups match only this
 * test's rows.
 */
package ru.brivavia.event

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.brivavia.app.R
import ru.brivavia.event.list.EventsListActivity
import ru.brivavia.event.participants.ParticipantsActivity
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.event.type.EventsTypeActivity
import ru.brivavia.group.Ui
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.standin.EventInfo
import ru.kingdom.standin.Post
import ru.kingdom.standin.User
import java.time.LocalDateTime

@RunWith(BackendTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough that each list shows its rows below the headers
class EventsTest {
    private val store get() = StandIn.server.store

    /** An event [owner] published (and attends), starting at [start]. */
    private fun event(owner: User, title: String, start: LocalDateTime): Post =
        Post(store.newId(), owner.id, "PublisherEvent", "", null).apply {
            this.title = title
            // The owner's own attendance entry is 0, which the third test counts as a participant,
            // so a new event starts with one goer.
            event = EventInfo(title, "Hall", start, 90).also { it.attendance[owner.id] = 0 }
            store.posts[id] = this
        }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun eventsFromTheMenuCountMyEventsAndListTheNearOnes() {
        val me = StandIn.newUser("Masha")
        // Two events owned by me, which is why the yours count asserted below reads 2.
        event(me, "Picnic ${me.id}", LocalDateTime.of(2032, 6, 2, 12, 0))
        event(me, "Regatta ${me.id}", LocalDateTime.of(2032, 7, 9, 10, 0))
        val events = Ui.fromMenu(me, R.id.vgEvents)
        assertTrue(events is EventsListActivity)
        Ui.shown(events, "Picnic ${me.id}")
        Ui.shown(events, "Regatta ${me.id}")
        Ui.shown(events, events.getString(R.string.events_near))
        assertEquals("2", events.text(R.id.textViewYoursCount))
    }

    @Test
    fun attendingAnInvitedEvent() {
        val owner = StandIn.newUser("Stas")
        val e = event(owner, "Talk ${owner.id}", LocalDateTime.now().plusHours(2))
        val me = StandIn.newUser("Yana")
        val events = Screens.startApp(me).let { Screens.launch(EventsListActivity.createIntent(it)) }
        // Elvis binds tighter than the comparison, so blank or non-numeric text counts as 0 and
        // the wait polls until the invite count turns positive.
        Screens.waitFor { events.text(R.id.textViewInvitesCount).toIntOrNull() ?: 0 > 0 }
        Ui.touch(events, events.getString(R.string.events_invites))
        val invited = Screens.next()!!
        assertTrue(invited is EventsTypeActivity)

        Ui.tap(invited, "Talk ${owner.id}")
        val single = Screens.next()!!
        assertTrue(single is SingleEventActivity)
        Ui.shown(single, "Talk ${owner.id}")
        // Picking the not-sure answer must store 1 under my id in the event's attendance map,
        // which the next line polls on the same Post object the store holds.
        Ui.touch(single, single.getString(R.string.events_attendance_not_sure))
        Screens.waitFor { e.event!!.attendance[me.id] == 1 }
    }

    @Test
    fun anEventShowsWhoGoesAndWhoMightGo() {
        val me = StandIn.newUser("Lev")
        val e = event(me, "Quiz ${me.id}", LocalDateTime.now().plusDays(1))
        // Entered with attendance 1, the value the not-sure answer stores, so this user counts as
        // a potential participant while the owner's 0 makes the participant count 1.
        val maybe = StandIn.newUser("Maybe${me.id}").also { e.event!!.attendance[it.id] = 1 }
        val events = Screens.startApp(me).let { Screens.launch(EventsListActivity.createIntent(it)) }
        Ui.tap(events, "Quiz ${me.id}")
        val single = Screens.next()!!
        Screens.waitFor { single.text(R.id.textViewParticipantsCount) == "1" }
        assertEquals("1", single.text(R.id.textViewPotentialParticipantsCount))

        Ui.touch(single, single.getString(R.string.events_potential_participants))
        val participants = Screens.next()!!
        assertTrue(participants is ParticipantsActivity)
        // Rows show a user's first name followed by Test, the pattern every lookup here relies on.
        Ui.shown(participants, "${maybe.firstName} Test")
    }
}
