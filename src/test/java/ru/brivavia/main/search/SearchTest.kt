package ru.brivavia.main.search

import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.main.MainTabs
import ru.brivavia.publications.FeedScreens
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.brivavia.testing.StandIn.newUser
import ru.kingdom.R

/** The search screen the feed's menu opens. */
@RunWith(BackendTestRunner::class)
class SearchTest {
    @Test
    fun searchingFromTheFeedFindsPeopleAndSelectsTheirTab() {
        val me = newUser("Semyon", "Seeker")
        // The clock-based suffix keeps this surname unlikely to match any other stored user, so
        // only one person can answer the query.
        val wanted = newUser("Ustinya", "Sought" + System.nanoTime() % 100000)
        val main = MainTabs.start(me)
        // The search screen is opened through the menu item, the way a user opens it, not from a
        // hand-built Intent.
        shadowOf(main).clickMenuItem(R.id.action_search)
        val search = Screens.next() as SearchActivity

        search.findViewById<EditText>(R.id.etSearch).setText(wanted.lastName)
        val people = search.findViewById<ViewPager>(R.id.vpSearch)
        // Typing alone must move the pager to the people page; the test never selects that page
        // itself.
        Screens.waitFor { people.currentItem == SearchAdapter.PEOPLE }
        // Searches every text shown in the window's views for the full name, so the match does not
        // depend on which row view shows it.
        Screens.waitFor { search.window.decorView.let { v -> MainTabs.texts(v).any { wanted.fullName in it } } }
        assertEquals(SearchAdapter.PEOPLE, people.currentItem)
    }

    @Test
    fun aWordFindsThePostTheGroupAndTheFileThatHoldIt() {
        val me = newUser("Foma", "Finder")
        // One fresh word goes into the file name, the post text and the group title, so a single
        // query must reach all three result pages.
        val word = "Quill" + System.nanoTime() % 100000
        val store = StandIn.server.store
        val file = store.addFile("$word minutes.pdf", "application/pdf", ByteArray(8), me)
        // Attaching the file's id to the post ties the file to the post that holds it.
        val post = FeedScreens.published(me, "Meeting on $word").apply { fileIds = listOf(file.id) }
        val group = store.addGroup("Club $word", "", "Public", me)
        shadowOf(MainTabs.start(me)).clickMenuItem(R.id.action_search)
        val search = Screens.next() as SearchActivity

        search.findViewById<EditText>(R.id.etSearch).setText(word)
        val pages = search.findViewById<ViewPager>(R.id.vpSearch).adapter as SearchAdapter
        // Reads a page through its fragment's view and returns false while that view is not yet
        // created, so waitFor keeps polling instead of throwing.
        fun shows(page: Int, text: String) = pages.getItem(page).view?.let { v -> MainTabs.texts(v).any { text in it } } == true
        // All three pages must show their match before the test goes on; the TAG page is only
        // checked afterwards.
        Screens.waitFor { shows(SearchAdapter.USER_ITEM, post.text) && shows(SearchAdapter.GROUP, group.title) && shows(SearchAdapter.FILE, file.name) }
        assertTrue(shows(SearchAdapter.TAG, "Ничего не найдено")) // no topic holds the word
    }
}
