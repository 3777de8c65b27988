/*
 * Checks list paging on four screens filled with many seeded rows: groups, poll voters, wallet
 * history and followers. Each test seeds StandIn's store and opens the screen. pagesOn then
 * scrolls the RecyclerView to its end and waits for every seeded row and for LoadMoreDelegate's
 * item to go. It scrolls again to confirm that no loader comes back after the last page. Rows are
 * read from DelegationAdapter's items rather than from views, so rows off the screen count too.
 */
package ru.brivavia.base.pagination

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.currency.MainBalanceActivity
import ru.brivavia.group.Ui
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.network.response.currency.Transaction
import ru.brivavia.publications.poll.voters.PollVotersActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.R
import ru.kingdom.standin.Poll
import ru.kingdom.standin.PollOption
import ru.kingdom.standin.Post

/** Lists that page on as the user scrolls to their end: the next page shows, and no spinner stays, nor past the last page. */
@RunWith(BackendTestRunner::class)
class PagingTest {
    /**
     * A getter, so each use reads the store that StandIn.server holds at that moment.
     */
    private val store get() = StandIn.server.store

    @Test
    fun theSecondPageOfMyGroupsShows() {
        val me = StandIn.newUser("Iva")
        // The titles 10..32 give 23 groups, each named with this user's id, so rows from other
        // tests' groups cannot match.
        val titles = (10..32).map { "Club $it of ${me.id}" }
        titles.forEach { store.addGroup(it, "", "Public", me) }
        val screen = Ui.fromMenu(me, R.id.vgGroups)
        val list = Ui.row(screen, titles[0]).parent as RecyclerView
        scrollToEnd(list)
        // Waits until every seeded group is among the adapter's items, which means the second page
        // has arrived.
        Screens.waitFor { items(list).size == titles.size }
        scrollToEnd(list)
        Ui.shown(screen, titles.last())
    }

    @Test
    fun aPollsVotersPageOnWithNoSpinnerLeft() {
        val voters = (1..12).map { StandIn.newUser("Voter$it").id }
        val poll = Post(store.newId(), StandIn.newUser("Pollster").id, "Poll", "Lunch?", null).also {
            it.poll = Poll(mutableListOf(PollOption("Mon").apply { this.voters += voters }), false, false, false)
            store.posts[it.id] = it
        }
        val screen = Screens.launch(PollVotersActivity.createIntent(Screens.startApp(StandIn.newUser("Mira")), 0, poll.id, "Mon"))
        pagesOn(screen.findViewById(R.id.rvPoll), voters.size) { it is UserViewModel }
    }

    @Test
    fun theWalletsHistoryPagesOn() {
        store.currency = "Coins" to "aWNvbg=="
        val me = StandIn.newUser("Rich")
        // 25 transfers of 1 each, giving one history row per transfer.
        repeat(25) { store.transfer(me, null, 1, "Gift $it") }
        val wallet = Screens.launch(MainBalanceActivity.createIntent(Screens.startApp(me)))
        Ui.shown(wallet, wallet.getString(R.string.currency_label_instruction))
        pagesOn(wallet.findViewById(R.id.rvBalance), 25) { it is Transaction }
    }

    @Test
    fun theFollowersListPagesOn() {
        val star = StandIn.newUser("Star")
        repeat(23) { store.follows += StandIn.newUser("Fan$it").id to star.id }
        Screens.launch(UserProfileActivity.createIntent(Screens.startApp(star), star.id)).onOptionsItemSelected(RoboMenuItem(R.id.action_followers))
        pagesOn(Screens.next()!!.findViewById(R.id.recyclerView), 23) { it is UserViewModel }
    }

    /**
     * The user scrolls [list] to its end; then it holds [count] rows [counted], and no spinner.
     * Scrolled past that last page, it shows no spinner either.
     */
    private fun pagesOn(list: RecyclerView, count: Int, counted: (Any) -> Boolean) {
        Screens.waitFor { items(list).any(counted) }
        scrollToEnd(list)
        // Both conditions must hold: all count rows are present and the load-more item is gone. A
        // spinner left after the final page fails the wait.
        Screens.waitFor { items(list).count(counted) == count && LoadMoreDelegate.Item !in items(list) }
        scrollToEnd(list)
        // Runs any load the second scroll posted before checking that no spinner was added past
        // the last page.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(LoadMoreDelegate.Item in items(list))
    }

    private fun items(list: RecyclerView) = (list.adapter as DelegationAdapter).items

    private fun scrollToEnd(list: RecyclerView) {
        // The small upward scroll first makes the downward scroll move the list, so scroll
        // listeners see it even when the list already sits at its end.
        list.scrollBy(0, -300)
        list.scrollBy(0, 100_000)
    }
}
