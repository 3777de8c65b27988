package ru.brivavia.publications

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.publications.FeedScreens.choose
import ru.brivavia.publications.FeedScreens.feed
import ru.brivavia.publications.FeedScreens.openFeed
import ru.brivavia.publications.FeedScreens.posts
import ru.brivavia.publications.FeedScreens.rowOf
import ru.brivavia.publications.FeedScreens.store
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.Poll
import ru.kingdom.standin.PollOption
import ru.kingdom.standin.Post as StoredPost
import java.time.Duration

/** Voting in polls on the feed: single choice at a tap, multiple choice by the vote button, and revoting. */
@RunWith(BackendTestRunner::class)
class PollVoteTest {
    @Test
    fun aTapOnAnOptionVotesInASingleChoicePoll() {
        val poll = poll("Lunch?", multiple = false)
        val me = StandIn.newUser("Mira")
        val list = feed(openFeed(me))
        Screens.waitFor { posts(list).any { it.id == poll.id } }

        option(list, poll.id, 1).performClick()

        // The first wait proves the vote reached the store, and the later one proves the feed's
        // copy marks option 1 as voted.
        Screens.waitFor { me.id in poll.poll!!.options[1].voters }
        assertTrue(poll.poll!!.options[0].voters.isEmpty())
        Screens.waitFor { posts(list).first { it.id == poll.id }.pollData!!.options[1].votes.isVoted }
    }

    @Test
    fun multipleChoicesAreSentByTheVoteButton() {
        val poll = poll("Which days suit you?", multiple = true)
        val me = StandIn.newUser("Mira")
        val list = feed(openFeed(me))
        Screens.waitFor { posts(list).any { it.id == poll.id } }

        option(list, poll.id, 0).performClick()
        option(list, poll.id, 2).performClick()
        // Until the vote button is pressed, taps on options in a multiple-choice poll send nothing
        // to the store.
        assertTrue(poll.poll!!.options.all { it.voters.isEmpty() })
        rowOf(list, poll.id).findViewById<View>(R.id.btnVote).performClick()

        // The stored poll must show options 0 and 2 voted and option 1 not.
        Screens.waitFor { poll.poll!!.options.map { me.id in it.voters } == listOf(true, false, true) }
    }

    @Test
    fun revoteClearsMyVote() {
        val poll = poll("Lunch?", multiple = false)
        val me = StandIn.newUser("Mira")
        // The vote is placed in the store before the feed opens, so the feed loads the poll
        // already voted.
        poll.poll!!.options[0].voters += me.id
        val main = openFeed(me)
        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == poll.id } }

        rowOf(list, poll.id).findViewById<View>(R.id.ivMenu).performClick()
        choose(main.getString(R.string.publication_revote))

        Screens.waitFor { poll.poll!!.options.all { it.voters.isEmpty() } }
        Screens.waitFor { posts(list).first { it.id == poll.id }.pollData!!.options.none { it.votes.isVoted } }
    }

    @Test
    fun addAnOptionToAnOpenPoll() {
        // Keeps the three stored options but rebuilds the Poll with other flags, under which the
        // row offers the field for a new option.
        val poll = poll("Which days suit you?", multiple = true).also { it.poll = Poll(it.poll!!.options, true, false, true) }
        val list = feed(openFeed(StandIn.newUser("Mira")))
        Screens.waitFor { posts(list).any { it.id == poll.id } }

        val row = rowOf(list, poll.id)
        row.findViewById<android.widget.EditText>(R.id.etLogin).setText("Thu")
        row.findViewById<View>(R.id.ivSend).performClick()

        // The new option is appended after the three existing ones.
        Screens.waitFor { poll.poll!!.options.map { it.text } == listOf("Mon", "Wed", "Fri", "Thu") }
        Screens.waitFor { posts(list).first { it.id == poll.id }.pollData!!.options.size == 4 }
    }

    @Test
    fun pollDetailsListAnOptionsVoters() {
        val poll = poll("Lunch?", multiple = false)
        poll.poll!!.options[0].voters += StandIn.newUser("Ann", "Voter").apply { photo = FeedScreens.png }.id
        val list = feed(openFeed(StandIn.newUser("Mira")))
        Screens.waitFor { posts(list).any { it.id == poll.id } }

        val row = rowOf(list, poll.id)
        val options = row.findViewById<RecyclerView>(R.id.rvPollAnswers)
        // llDetails also occurs in each option row inside rvPollAnswers, so views nested in the
        // options list are skipped and the row's own details view is clicked.
        allWithId(row, R.id.llDetails).first { !isInside(it, options) }.performClick()
        val details = Screens.next() as ru.brivavia.publications.poll.details.PollDetailsActivity
        val detailRows = details.findViewById<RecyclerView>(R.id.rvPoll)
        Screens.waitFor { FeedScreens.items(detailRows).size == 3 }
        Screens.waitFor { FeedScreens.loaded(FeedScreens.row(detailRows, 0), R.id.ivPhoto1) } // the voter's photo
        FeedScreens.row(detailRows, 0).findViewById<View>(R.id.llDetails).performClick()
        val voters = Screens.next()!!

        val voterRows = voters.findViewById<RecyclerView>(R.id.rvPoll)
        Screens.waitFor { FeedScreens.layout(voterRows); Screens.texts(voters).any { it.contains("Ann Voter") } }
    }

    /**
     * Depth-first search that collects every view with the id, checking a view before its children
     * and children in index order.
     */
    private fun allWithId(view: View, id: Int): List<View> =
        (if (view.id == id) listOf(view) else emptyList()) +
            ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allWithId(g.getChildAt(it), id) } } ?: emptyList())

    /**
     * Climbs the parent chain from view and is true when parent is met by identity; the view
     * itself does not count as inside.
     */
    private fun isInside(view: View, parent: View): Boolean =
        generateSequence(view.parent) { it.parent }.any { it === parent }

    /**
     * Creates a poll post by a fresh author with the options Mon, Wed and Fri, and registers it in
     * store.posts under its new id so the feed can load it.
     */
    private fun poll(question: String, multiple: Boolean): StoredPost =
        StoredPost(store.newId(), StandIn.newUser("Pollster").id, "Poll", question, null).also {
            it.poll = Poll(mutableListOf(PollOption("Mon"), PollOption("Wed"), PollOption("Fri")), multiple, false, false)
            store.posts[it.id] = it
        }

    /** The tappable part of the poll's option [index] in the post's row. */
    private fun option(list: RecyclerView, id: Long, index: Int): View {
        // Advances the main looper's clock by a second, so the guard set by a previous tap no
        // longer swallows this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the options' double-tap guards
        val options = rowOf(list, id).findViewById<RecyclerView>(R.id.rvPollAnswers)
        // The option's row must already be bound; otherwise the null view holder fails the !!.
        return options.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.llBase)
    }
}
