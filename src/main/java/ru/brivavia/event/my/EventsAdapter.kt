/*
 * Builds a fixed two-page pager of EventsMyFragment instances, the first for future events and the
 * second for past events, each given its own list and a title from string resources. Fragments and
 * titles are appended in the same order, so one position indexes both lists.
 */
package ru.brivavia.event.my

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import ru.brivavia.base.SmartFragmentPagerAdapter
import ru.brivavia.event.my.fragment.EventsMyFragment
import ru.brivavia.events.Event
import ru.kingdom.R

class EventsAdapter(context: Context, fragmentManager: FragmentManager, futureArray: List<Event>, pastArray: List<Event>) :
        SmartFragmentPagerAdapter(fragmentManager) {
    private val fragments = ArrayList<Fragment>()
    private val pages = ArrayList<String>()

    companion object {
        // Positions match the order in which init adds the pages.
        const val FUTURE = 0
        const val PAST = 1
    }

    init {
        fragments += EventsMyFragment.createFragment(EventPastFutureType.FUTURE, futureArray)
        pages += context.getString(R.string.events_tab_future)

        fragments += EventsMyFragment.createFragment(EventPastFutureType.PAST, pastArray)
        pages += context.getString(R.string.events_tab_past)
    }

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int) = pages[position]
}
