package ru.brivavia.publications

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.group.GroupActivity
import ru.brivavia.publications.FeedScreens.feed
import ru.brivavia.publications.FeedScreens.openFeed
import ru.brivavia.publications.FeedScreens.posts
import ru.brivavia.publications.FeedScreens.published
import ru.brivavia.publications.FeedScreens.rowOf
import ru.brivavia.publications.FeedScreens.store
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.brivavia.user.profile.UserProfileActivity
import ru.kingdom.standin.addTopics
import ru.kingdom.R

/** Lists of publications other than the main feed: by topic label, a group's and a user's. */
@RunWith(BackendTestRunner::class)
class PublicationListsTest {
    @Test
    fun aHashtagInAPostOpensThePublicationsWithItsLabel() {
        val author = StandIn.newUser("Tom")
        // addTopics registers the labels found in the text, so both tagged posts can be found by
        // label.
        val tagged = published(author, "Fresh beans in the kitchen #CoffeeCorner").also { store.addTopics(it.text) }
        val other = published(author, "Also #CoffeeCorner today").also { store.addTopics(it.text) }
        // An untagged post that must not show up in the label list.
        published(author, "No tag here")
        val list = feed(openFeed(StandIn.newUser("Mira")))
        Screens.waitFor { posts(list).any { it.id == tagged.id } }

        val body = rowOf(list, tagged.id).findViewById<TextView>(R.id.tvAnnouncementText)
        val text = body.text as Spanned
        // single() also asserts that the body holds exactly one clickable span.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(body)
        val byLabel = started()

        val labelled = feed(byLabel)
        Screens.waitFor { posts(labelled).size == 2 }
        // The post published later is expected first.
        assertEquals(listOf(other.id, tagged.id), posts(labelled).map { it.id })
    }

    @Test
    fun aGroupShowsItsPublications() {
        val owner = StandIn.newUser("Gina")
        val group = store.addGroup("Runners", "We run", "Public", owner)
        val inGroup = published(owner, "Saturday 10k", group.id)
        // A post outside the group, which the group's list must omit.
        published(owner, "Outside the group")
        val app = Screens.startApp(StandIn.newUser("Mira"))

        val screen = Screens.launch(GroupActivity.createIntent(app, group.id))

        // The list may not exist yet while the screen loads, so a failed lookup counts as not
        // ready instead of failing the test.
        Screens.waitFor { runCatching { posts(feed(screen)).isNotEmpty() }.getOrDefault(false) }
        assertEquals(listOf(inGroup.id), posts(feed(screen)).map { it.id })
    }

    @Test
    fun aUsersProfileShowsTheirPublications() {
        val author = StandIn.newUser("Uma")
        val theirs = published(author, "My first week here")
        published(StandIn.newUser("Oleg"), "Someone else's")
        val app = Screens.startApp(StandIn.newUser("Mira"))

        val screen = Screens.launch(UserProfileActivity.createIntent(app, author.id))

        Screens.waitFor { runCatching { posts(feed(screen)).isNotEmpty() }.getOrDefault(false) }
        assertEquals(listOf(theirs.id), posts(feed(screen)).map { it.id })
    }

    /** The activity the app started last, resolved by the manifest as the system resolves it. */
    private fun started(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = shadowOf(app).nextStartedActivity ?: error("nothing started")
        // An intent without a component is matched only within the app's own package, and the
        // matched activity's class is set on it so Screens.launch can start it.
        if (intent.component == null) {
            val info = app.packageManager.resolveActivity(Intent(intent).setPackage(app.packageName), 0)
                ?: error("no activity for $intent")
            intent.setClassName(app, info.activityInfo.name)
        }
        return Screens.launch(intent)
    }
}
