/*
 * Checks the stories strip in the feed's first row. Announcements stored for the portal and for a
 * group the user belongs to must each open in AnnouncementViewActivity with their own title.
 * Reading on through an unread story must mark it viewed in the store. A strip item is either a
 * single Announcement or an AnnouncementSource, which stands for its first announcement.
 */
package ru.brivavia.publications

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowChoreographer
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.brivavia.publications.FeedScreens.feed
import ru.brivavia.publications.FeedScreens.items
import ru.brivavia.publications.FeedScreens.openFeed
import ru.brivavia.publications.FeedScreens.row
import ru.brivavia.publications.FeedScreens.store
import ru.brivavia.publications.announcements.AnnouncementViewActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.Post as StoredPost
import ru.kingdom.standin.User

/** The stories row over the feed: announcements of the portal and of my groups. */
@RunWith(BackendTestRunner::class)
class StoriesTest {
    @Test
    fun eachTappedStoryOpensItselfAndReadingOnMarksItViewed() {
        val me = StandIn.newUser("Mira")
        val admin = StandIn.newUser("Ada")
        // The user joins the group, so its announcement counts among the user's stories.
        val group = store.addGroup("Hikers", "We hike", "Public", admin).also { it.members += me.id }
        val news = announcement(admin, "Office moves to the 5th floor", null)
        val mine = listOf(announcement(admin, "Trail closed", group.id), news,
            announcement(admin, "Canteen menu", null).also { it.viewers += me.id }).associateBy { it.id } // read: sorts last
        val list = feed(openFeed(me))
        val stories = row(list, 0).findViewById<RecyclerView>(R.id.rvGroups)
        Screens.waitFor { items(stories).any { it is AnnouncementSource } }

        ShadowChoreographer.setPaused(true) // no frames: a viewer's story timer stands still at the story it opened
        val opened = items(stories).toList().withIndex().mapNotNull { (position, item) ->
            val story = mine[(item as? Announcement ?: (item as AnnouncementSource).announcements[0]).id] ?: return@mapNotNull null
            row(stories, position).performClick()
            val viewer = Screens.next() as AnnouncementViewActivity
            assertEquals(story.title, viewer.findViewById<TextView>(R.id.textViewTitle).text.toString())
            // Pressing next reads on from the opened story, which the final wait expects to mark
            // it viewed.
            viewer.findViewById<View>(R.id.relativeLayoutNext).performClick()
            story
        }
        // Each of the three stories was found in the strip and opened once.
        assertEquals(mine.keys, opened.map { it.id }.toSet())
        Screens.waitFor { me.id in news.viewers }
    }

    private fun announcement(author: User, title: String, groupId: Long?): StoredPost =
        StoredPost(store.newId(), author.id, "Announcement", "$title: details inside", groupId).also {
            it.title = title
            store.posts[it.id] = it
        }
}
