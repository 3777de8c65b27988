/*
 * Pager adapter that builds the search screen's six result fragments once and returns the same
 * instances on every getItem call. Because of this, SearchActivity can cast them by position and
 * push results into them. Tab titles come from pages, and the companion constants give each
 * category's position in both pages and items.
 */
package ru.brivavia.main.search

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import ru.brivavia.base.SmartFragmentStatePagerAdapter
import ru.brivavia.group.docs.GroupDocsFragment
import ru.brivavia.group.list.GroupListFragmentNew
import ru.brivavia.group.participants.GroupParticipantsFragment
import ru.brivavia.main.search.results.SearchResultsFragment
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.kingdom.R

class SearchAdapter(context: Context, fragmentManager: FragmentManager) :  SmartFragmentStatePagerAdapter(fragmentManager) {

    /**
     * The order here must match the constants. getCount uses this array's size and getPageTitle
     * indexes it, while getItem indexes items.
     */
    val pages: Array<String> = arrayOf(context.getString(R.string.user_profile_publications_tab),
            context.getString(R.string.user_profile_people_tab),
            context.getString(R.string.user_profile_group_tab),
            context.getString(R.string.user_profile_tag_tab),
            context.getString(R.string.user_profile_wiki_tab),
            context.getString(R.string.user_profile_file_tab))

    var items: ArrayList<Fragment> = ArrayList()

    init {
        // 0..5 is inclusive, so the loop creates six fragments, each at the list index equal to
        // its branch's constant. Every value is covered, so the else branch is not reached here.
        for (i in 0..5) {
            val fragment = when(i) {
                USER_ITEM -> {
                    PublicationsListFragment.ofSearch()
                }
                PEOPLE -> {
                    GroupParticipantsFragment.forList()
                }
                GROUP -> {
                    GroupListFragmentNew.forOpenGroupForSearch()
                }
                WIKI -> {
                    GroupDocsFragment.ofWikies()
                }
                FILE -> {
                    GroupDocsFragment.ofFiles()
                }
                TAG -> {
                    SearchResultsFragment.openForTag()
                }
                else -> {GroupDocsFragment.ofFiles()}
            }
            items.add(fragment)
        }
    }

    override fun getItem(position: Int): Fragment {
        return items[position]
    }

    override fun getCount(): Int {
        return pages.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return pages[position]
    }

    /**
     * Each value is both a tab position and a list index. Reordering them means changing pages and
     * the casts in SearchActivity.showResults as well.
     */
    companion object {
        const val USER_ITEM = 0
        const val PEOPLE = 1
        const val GROUP = 2
        const val TAG = 3
        const val WIKI = 4
        const val FILE = 5
    }
}
