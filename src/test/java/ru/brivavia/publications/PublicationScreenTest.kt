package ru.brivavia.publications

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.publications.FeedScreens.choose
import ru.brivavia.publications.FeedScreens.confirm
import ru.brivavia.publications.FeedScreens.feed
import ru.brivavia.publications.FeedScreens.items
import ru.brivavia.publications.FeedScreens.openFeed
import ru.brivavia.publications.FeedScreens.posts
import ru.brivavia.publications.FeedScreens.published
import ru.brivavia.publications.FeedScreens.returnResult
import ru.brivavia.publications.FeedScreens.row
import ru.brivavia.publications.FeedScreens.rowOf
import ru.brivavia.publications.FeedScreens.store
import ru.brivavia.publications.FeedScreens.text
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.Comment
import ru.kingdom.standin.User

/** One publication (PublicationActivity): opened from the feed, its comments, likes and deletion. */
@RunWith(BackendTestRunner::class)
class PublicationScreenTest {
    @Test
    fun openAPublicationFromTheFeedAndComment() {
        val post = published(StandIn.newUser("Olga", "Organiser"), "Team offsite on Friday")
        val me = StandIn.newUser("Mira")
        val main = openFeed(me)
        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == post.id } }

        // Tapping the row opens the publication, and Screens.next hands back the started activity.
        rowOf(list, post.id).performClick()
        val screen = Screens.next() as PublicationActivity
        val rows = screen.findViewById<RecyclerView>(R.id.rvPublication)
        Screens.waitFor { posts(rows).isNotEmpty() }
        assertEquals("Team offsite on Friday", text(row(rows, 0), R.id.tvAnnouncementText))

        screen.findViewById<EditText>(R.id.etComment).setText("Count me in")
        sendButton(screen).performClick()
        // Waiting for the comment in the list first means the request has finished before the
        // store is read.
        Screens.waitFor { items(rows).any { it is Post.Comment } }
        // single fails if the post has no comment or more than one.
        val comment = store.comments.values.single { it.postId == post.id }
        assertEquals("Count me in" to me.id, comment.text to comment.authorId)
        assertEquals("Count me in", text(row(rows, items(rows).indexOfFirst { it is Post.Comment }), R.id.tvText))

        // Back on the feed, the row shows the comment's count.
        screen.finish()
        // The feed updates from the finished screen's result, which returnResult delivers to the
        // main activity.
        returnResult(main, screen)
        Screens.waitFor { text(rowOf(list, post.id), R.id.tvCommentsCount) == "1" }
    }

    @Test
    fun editMyComment() {
        val me = StandIn.newUser("Mira")
        val (screen, comment) = openWithComment(me, "Tpyo in here")

        // Tapping the comment's root opens its menu, and choose picks the item by its string.
        clickComment(screen, comment.id, R.id.vgRoot)
        choose(screen.getString(R.string.publication_edit))
        val box = screen.findViewById<EditText>(R.id.etComment)
        // Edit mode loads the comment's current text into the box, and the same send button then
        // saves the change instead of adding a comment.
        Screens.waitFor { box.text.toString() == "Tpyo in here" }
        box.setText("Typo fixed")
        sendButton(screen).performClick()

        Screens.waitFor { comment.text == "Typo fixed" }
        Screens.waitFor { commentShown(screen, comment.id)?.bodyHtml == "Typo fixed" }
    }

    @Test
    fun deleteMyComment() {
        val me = StandIn.newUser("Mira")
        val (screen, comment) = openWithComment(me, "Never mind")

        clickComment(screen, comment.id, R.id.vgRoot)
        choose(screen.getString(R.string.publication_delete))
        // confirm accepts the confirmation dialog; without it the comment stays.
        confirm()

        Screens.waitFor { commentShown(screen, comment.id) == null }
        assertFalse(store.comments.containsKey(comment.id))
    }

    @Test
    fun likeAComment() {
        val me = StandIn.newUser("Mira")
        // Another user writes the comment, and the current user is the one who likes it.
        val (screen, comment) = openWithComment(me, "Nice work, team", commenter = StandIn.newUser("Carl"))

        // The likes counter is itself the tap target that likes the comment.
        clickComment(screen, comment.id, R.id.tvLikesCount)

        Screens.waitFor { me.id in comment.likers }
        Screens.waitFor { commentShown(screen, comment.id)?.likes?.count == 1L }
    }

    @Test
    fun deleteMyPostInsideItRemovesItsRowFromTheFeed() {
        val me = StandIn.newUser("Mira")
        val mine = published(me, "Wrong group, sorry")
        val main = openFeed(me)
        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == mine.id } }
        rowOf(list, mine.id).performClick()
        val screen = Screens.next() as PublicationActivity
        val rows = screen.findViewById<RecyclerView>(R.id.rvPublication)
        Screens.waitFor { posts(rows).isNotEmpty() }

        row(rows, 0).findViewById<View>(R.id.ivMenu).performClick()
        choose(screen.getString(R.string.publications_popup_delete))
        confirm()

        // Deleting the post finishes the screen, and the feed learns of it only once returnResult
        // passes the result back.
        Screens.waitFor { screen.isFinishing }
        assertFalse(store.posts.containsKey(mine.id))
        returnResult(main, screen)
        // No wait here: the row must already be gone right after the result is delivered.
        assertTrue(posts(list).none { it.id == mine.id })
    }

    @Test
    fun aPublicationThatIsGoneShowsTheServersError() {
        // The post gets an id but is removed from the store before opening, so the server answers
        // with an error.
        val gone = published(StandIn.newUser("Olga"), "Withdrawn").also { store.posts.remove(it.id) }
        val app = Screens.startApp(StandIn.newUser("Mira"))

        val screen = Screens.launch(PublicationActivity.createIntent(app, gone.id)) as PublicationActivity

        // The screen shows the server's message text as it came.
        Screens.waitFor { screen.tvErrorMessage.text.toString() == "No publication ${gone.id}" }
    }

    /** A publication by someone with one comment by [commenter], opened by its Intent as [me]'s app would. */
    private fun openWithComment(me: User, text: String, commenter: User = me): Pair<PublicationActivity, Comment> {
        val post = published(StandIn.newUser("Olga"), "Monthly update")
        // The comment is stored directly with no likers.
        val comment = Comment(store.newId(), post.id, commenter.id, text, emptyList()).also { store.comments[it.id] = it }
        val app = Screens.startApp(me)
        val screen = Screens.launch(PublicationActivity.createIntent(app, post.id)) as PublicationActivity
        // Waits until the comment is listed, so callers can tap its row at once.
        Screens.waitFor { commentShown(screen, comment.id) != null }
        return screen to comment
    }

    /** The comment box's send button (each poll row has an ivSend of its own). */
    private fun sendButton(screen: PublicationActivity): View =
        (screen.findViewById<View>(R.id.etComment).parent as View).findViewById(R.id.ivSend)

    /**
     * Gives the listed Post.Comment with that id, or null once the list no longer holds it.
     */
    private fun commentShown(screen: PublicationActivity, id: Long) =
        items(screen.findViewById(R.id.rvPublication)).filterIsInstance<Post.Comment>().firstOrNull { it.id == id }

    private fun clickComment(screen: PublicationActivity, id: Long, view: Int) {
        val rows = screen.findViewById<RecyclerView>(R.id.rvPublication)
        // The row is looked up by the comment's item index before the given child view is clicked.
        row(rows, items(rows).indexOfFirst { it is Post.Comment && it.id == id }).findViewById<View>(view).performClick()
        // Runs the work queued by the click on the main looper, so a menu or request is underway
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
