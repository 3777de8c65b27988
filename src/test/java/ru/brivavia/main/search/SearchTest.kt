package ru.brivavia.main.search

import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.main.MainTabs
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.kingdom.R

/** The search screen the feed's menu opens. */
@RunWith(BackendTestRunner::class)
class SearchTest {
    @Test
    fun searchingFromTheFeedFindsPeopleAndSelectsTheirTab() {
        val me = newUser("Semyon", "Seeker")
        val wanted = newUser("Ustinya", "Sought" + System.nanoTime() % 100000)
        val main = MainTabs.start(me)
        shadowOf(main).clickMenuItem(R.id.action_search)
        val search = Screens.next() as SearchActivity

        search.findViewById<EditText>(R.id.etSearch).setText(wanted.lastName)
        val people = search.findViewById<ViewPager>(R.id.vpSearch)
        Screens.waitFor { people.currentItem == SearchAdapter.PEOPLE }
        Screens.waitFor { search.window.decorView.let { v -> MainTabs.texts(v).any { wanted.fullName in it } } }
        assertEquals(SearchAdapter.PEOPLE, people.currentItem)
    }
}
