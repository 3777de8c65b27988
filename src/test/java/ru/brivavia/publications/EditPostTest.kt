package ru.brivavia.publications

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brivavia.publications.FeedScreens.choose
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
import ru.brivavia.publications.post.EditPostActivity
import ru.brivavia.publications.post.delegates.TopMenuEnum
import ru.brivavia.publications.post.delegates.TopMenuItem
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.User
import ru.kingdom.standin.addTopics

/** The editor (EditPostActivity): new posts, polls, ideas and events from the feed's button, and edits. */
@RunWith(BackendTestRunner::class)
class EditPostTest {
    /**
     * Covers the whole round trip: from the feed's button, through the editor and the store, back
     * to the new row in the feed.
     */
    @Test
    fun createAPostFromTheFeedsNewPostButton() {
        val me = StandIn.newUser("Mira")
        val main = openFeed(me)
        val list = feed(main)

        // Row 1 is the header under the stories, and it holds the new-post button.
        row(list, 1).findViewById<View>(R.id.btnNewPost).performClick()
        val editor = Screens.next() as EditPostActivity
        // The top menu becomes visible once the editor has set itself up, so typing before that
        // could race its setup.
        Screens.waitFor { editor.findViewById<View>(R.id.rvTopMenu).visibility == View.VISIBLE }
        editor.findViewById<EditText>(R.id.etText).setText("Hello, colleagues")
        publish(editor)

        Screens.waitFor { editor.isFinishing }
        // single throws if the store holds no post or several posts by this fresh user, so it also
        // proves that exactly one post was sent.
        val created = store.posts.values.single { it.authorId == me.id }
        assertEquals("Text" to "Hello, colleagues", created.type to created.text)
        returnResult(main, editor)
        // The feed learns of the new post only through the editor's result, so this wait would
        // fail without returnResult.
        Screens.waitFor { posts(list).any { it.id == created.id } }
        assertEquals("Hello, colleagues", text(rowOf(list, created.id), R.id.tvAnnouncementText))
    }

    @Test
    fun anEmptyPostIsNotSent() {
        val me = StandIn.newUser("Mira")
        val editor = openEditor(me)

        publish(editor)

        // Publishing with no text must raise this toast instead of finishing the editor.
        assertEquals(editor.getString(R.string.edit_post_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(store.posts.values.none { it.authorId == me.id })
    }

    @Test
    fun editMyPostFromItsRowMenu() {
        val me = StandIn.newUser("Mira")
        // The stored text carries a deliberate typo, so the later check can show that the edited
        // text replaced it.
        val mine = published(me, "Frist draft")
        val main = openFeed(me)
        val list = feed(main)
        Screens.waitFor { posts(list).any { it.id == mine.id } }

        rowOf(list, mine.id).findViewById<View>(R.id.ivMenu).performClick()
        choose(main.getString(R.string.publication_edit))
        val editor = Screens.next() as EditPostActivity
        val field = editor.findViewById<EditText>(R.id.etText)
        // The editor loads the post before showing its text, so the field is overwritten only
        // after it holds the old text.
        Screens.waitFor { field.text.toString() == "Frist draft" }
        field.setText("First draft")
        publish(editor)

        Screens.waitFor { editor.isFinishing }
        assertEquals("First draft", mine.text)
        returnResult(main, editor)
        Screens.waitFor { text(rowOf(list, mine.id), R.id.tvAnnouncementText) == "First draft" }
    }

    @Test
    fun shareAPostIntoAGroup() {
        val me = StandIn.newUser("Mira")
        val group = store.addGroup("Book club", "We read", "Public", me)
        val original = published(StandIn.newUser("Olga", "Original"), "A good read")
        val app = Screens.startApp(me)
        // sharePost is given the original post's id and the target group's id and title, so no
        // feed is involved in this test.
        val editor = Screens.launch(EditPostActivity.sharePost(app, original.id, group.id, group.title)) as EditPostActivity
        // The repost block appears once the editor has loaded the original post. Its name field
        // then shows the original author's full name.
        Screens.waitFor { editor.findViewById<View>(R.id.llRepost).visibility == View.VISIBLE }
        assertEquals("Olga Original", editor.findViewById<android.widget.TextView>(R.id.tvRepostName).text.toString())

        editor.findViewById<EditText>(R.id.etText).setText("For our next meeting")
        publish(editor)

        Screens.waitFor { editor.isFinishing }
        val share = store.posts.values.single { it.authorId == me.id }
        // One comparison checks that the share points at the original post, lands in the group and
        // keeps the added text.
        assertEquals(Triple(original.id, group.id, "For our next meeting"), Triple(share.sharedId, share.groupId, share.text))
    }

    @Test
    fun createAPoll() {
        val me = StandIn.newUser("Mira")
        val editor = openEditor(me)

        chooseTab(editor, TopMenuEnum.SURVEY)
        editor.findViewById<EditText>(R.id.etText).setText("Where do we lunch?")
        // The options container starts with at least two EditText children, and the first two
        // receive the answers.
        val options = editor.findViewById<LinearLayout>(R.id.llOptions)
        (options.getChildAt(0) as EditText).setText("Canteen")
        (options.getChildAt(1) as EditText).setText("Park")
        // Ticking the checkbox must set the stored poll's multiple flag.
        editor.findViewById<View>(R.id.cbMultipleChoice).performClick()
        publish(editor)

        Screens.waitFor { editor.isFinishing }
        val poll = store.posts.values.single { it.authorId == me.id }
        assertEquals("Poll" to "Where do we lunch?", poll.type to poll.text)
        assertEquals(listOf("Canteen", "Park"), poll.poll!!.options.map { it.text })
        assertTrue(poll.poll!!.multiple)
    }

    @Test
    fun createAnIdea() {
        val me = StandIn.newUser("Mira")
        val editor = openEditor(me)

        chooseTab(editor, TopMenuEnum.IDEA)
        // For an idea, the title field becomes the post title, the text field becomes the problem,
        // and the solution and results fields map across one to one.
        editor.findViewById<EditText>(R.id.etTitle).setText("Quiet room")
        editor.findViewById<EditText>(R.id.etText).setText("The office is loud")
        editor.findViewById<EditText>(R.id.etSolution).setText("Turn room 4 into a quiet room")
        editor.findViewById<EditText>(R.id.etResults).setText("Better focus")
        publish(editor)

        Screens.waitFor { editor.isFinishing }
        val idea = store.posts.values.single { it.authorId == me.id }
        assertEquals("Idea" to "Quiet room", idea.type to idea.title)
        assertEquals(listOf("The office is loud", "Turn room 4 into a quiet room", "Better focus"),
            idea.idea!!.let { listOf(it.problem, it.solution, it.results) })
    }

    @Test
    fun createAnEventWithItsTimesAndDuration() {
        val me = StandIn.newUser("Mira")
        val editor = openEditor(me)

        chooseTab(editor, TopMenuEnum.EVENT)
        editor.findViewById<EditText>(R.id.etTitle).setText("Hackathon")
        editor.findViewById<EditText>(R.id.etText).setText("Bring laptops")
        editor.findViewById<EditText>(R.id.etPlace).setText("Hall B")
        // DatePickerDialog months count from zero, so month 5 here is June, which matches the
        // check below.
        pickDate(editor, R.id.tvStartDate, 2031, 5, 14)
        pickTime(editor, R.id.tvStartTime, 15, 30)
        pickDate(editor, R.id.tvFinishDate, 2031, 5, 14)
        pickTime(editor, R.id.tvFinishTime, 18, 0)
        publish(editor)

        Screens.waitFor { editor.isFinishing }
        val event = store.posts.values.single { it.authorId == me.id }
        assertEquals("PublisherEvent" to "Hackathon", event.type to event.title)
        assertEquals(java.time.LocalDateTime.of(2031, 6, 14, 15, 30), event.event!!.start)
        // Duration is finish minus start: 15:30 to 18:00 on the same day is 2 h 30 min, which is
        // 150 minutes.
        assertEquals(150L, event.event!!.minutes)
        assertEquals("Hall B", event.event!!.place)
    }

    @Test
    fun anEventThatEndsBeforeItStartsIsNotSent() {
        val me = StandIn.newUser("Mira")
        val editor = openEditor(me)

        chooseTab(editor, TopMenuEnum.EVENT)
        editor.findViewById<EditText>(R.id.etTitle).setText("Backwards")
        pickDate(editor, R.id.tvStartDate, 2031, 5, 14)
        pickTime(editor, R.id.tvStartTime, 18, 0)
        pickDate(editor, R.id.tvFinishDate, 2031, 5, 14)
        // The finish, 09:00, comes nine hours before the 18:00 start on the same date, so the
        // editor must refuse to publish.
        pickTime(editor, R.id.tvFinishTime, 9, 0)
        publish(editor)

        assertEquals(editor.getString(R.string.edit_post_event_dates), ShadowToast.getTextOfLatestToast())
        assertTrue(store.posts.values.none { it.authorId == me.id })
    }

    @Test
    fun aTopicPickedAfterTwoQueriesIsAddedToTheText() {
        // Two topics whose names share a prefix: the first query matches both, the second matches
        // only the club.
        store.addTopics("#Quokka #QuokkaClub")
        val editor = openEditor(StandIn.newUser("Mira"))
        editor.findViewById<View>(R.id.tvAddTopic).performClick()
        val picker = Screens.next() as PickTopicActivity
        picker.doSearch("quokka")
        picker.doSearch("quokkaclub") // before the first query's answer, which is not shown
        // Waits in real time so that the answer to the first query has arrived too. Had it
        // replaced the second answer, the list would hold two topics instead of one.
        Thread.sleep(1000)
        val list = picker.findViewById<RecyclerView>(R.id.rvTopics)
        Screens.waitFor { list.adapter!!.itemCount > 0 }
        assertEquals(1, list.adapter!!.itemCount)

        // The list is measured and laid out by hand so that a view holder exists for position 0
        // and can be clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        returnResult(editor, picker)
        // The picked topic is added to the post text in lower case, followed by a space.
        assertEquals("#quokkaclub ", editor.findViewById<EditText>(R.id.etText).text.toString())
    }

    /** The editor for a new post, opened with the Intent the feed's button builds. */
    private fun openEditor(me: User): EditPostActivity {
        // The app is started signed in before the editor is launched straight from its Intent,
        // skipping the feed.
        val app = Screens.startApp(me)
        val editor = Screens.launch(EditPostActivity.createPost(app)) as EditPostActivity
        Screens.waitFor { editor.findViewById<View>(R.id.rvTopMenu).visibility == View.VISIBLE }
        return editor
    }

    private fun publish(editor: EditPostActivity) {
        // The publish action is a menu item, so it is clicked through the activity's shadow
        // instead of a view.
        shadowOf(editor).clickMenuItem(R.id.action_publish)
    }

    private fun chooseTab(editor: EditPostActivity, tab: TopMenuEnum) {
        val tabs = editor.findViewById<RecyclerView>(R.id.rvTopMenu)
        // The tab's position is found by the enum id of its TopMenuItem, then its row is scrolled
        // into view and clicked.
        row(tabs, items(tabs).indexOfFirst { (it as TopMenuItem).id == tab }).performClick()
        Screens.waitFor { true }
    }

    private fun pickDate(editor: EditPostActivity, field: Int, year: Int, month: Int, day: Int) {
        editor.findViewById<View>(field).performClick()
        // Takes the dialog that the field's click opened as the latest dialog; the cast fails if
        // another kind of dialog is shown.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        dialog.updateDate(year, month, day)
        // The date reaches the editor only through the positive button; updateDate alone only
        // changes the dialog.
        dialog.getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        Screens.waitFor { true }
    }

    private fun pickTime(editor: EditPostActivity, field: Int, hour: Int, minute: Int) {
        editor.findViewById<View>(field).performClick()
        // As in pickDate, the click must have opened a TimePickerDialog, and the time is set
        // before OK is pressed.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        Screens.waitFor { true }
    }
}
