/*
 * Supplies the pages for the groups pager: either the one task fragment it is given or the "my
 * groups" and "all groups" fragments. Titles come from a fixed two-entry array, while the page
 * count comes from the fragment list.
 */
package ru.brivavia.group.list

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.ArrayList
import ru.brivavia.base.SmartFragmentPagerAdapter
import ru.kingdom.R

class GroupsPagerAdapter(context: Context, fm: FragmentManager, isForSomethingFragment: Fragment?) :  SmartFragmentPagerAdapter(fm) {
    val pages = arrayOf(
            context.getString(R.string.groups_pager_my_groups),
            context.getString(R.string.groups_pager_all_groups)
    )

    private val fragments: ArrayList<Fragment>

    /**
     * In single-fragment mode getCount is 1, so only the first title is shown.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return pages[position]
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount() = fragments.size

    init {
        fragments = ArrayList<Fragment>()
        if (isForSomethingFragment != null) {
            fragments.add(isForSomethingFragment)
        } else {
            fragments.add(GroupListFragmentNew.forOpenGroupFromMy())
            fragments.add(GroupListFragmentNew.forOpenGroupFromAll())
        }
    }
}
