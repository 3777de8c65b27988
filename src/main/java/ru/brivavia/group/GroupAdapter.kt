/*
 * Builds the three tabs of a group screen, which are publications, participants and docs, as
 * fragments with localized titles, and gives them to a pager by position. The fragments and titles
 * are created once in init and stored in two parallel lists, so one position indexes both.
 */
package ru.brivavia.group

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import ru.brivavia.base.SmartFragmentPagerAdapter
import ru.brivavia.group.docs.GroupDocsFragment
import ru.brivavia.group.participants.GroupParticipantsFragment
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.kingdom.R

class GroupAdapter(context: Context, fragmentManager: FragmentManager, groupId:Long, label:String?, hideFragment:Boolean) : SmartFragmentPagerAdapter(fragmentManager)
{
     private val fragments: MutableList<Fragment> = ArrayList()
     private val pages: MutableList<String> = ArrayList()
     init
     {
        // The loop runs over 0..2 and branches on the companion constants, so each tab's position
        // equals its constant. Adding a tab needs a new constant and a wider range.
        for (i in 0..2)
        {
            when(i)
            {
                PUBLICATIONS->
                {
                    // hideFragment goes to the publications and docs tabs, but not to the
                    // participants tab.
                    fragments.add(PublicationsListFragment.ofGroup(groupId,label,hideFragment))
                    pages.add(context.getString(R.string.group_tab_publications))
                }
                PARTICIPANTS->
                {
                    fragments.add(GroupParticipantsFragment.forGroupParticipants(groupId))
                    pages.add(context.getString(R.string.group_tab_participants))
                }
                DOCS->
                {
                    fragments.add(GroupDocsFragment.ofGroup(groupId,hideFragment))
                    pages.add(context.getString(R.string.group_tab_docs))
                }

            }
        }
     }
     override fun getItem(position: Int): Fragment
     {
         // There is no bounds check, so a position outside 0 until getCount throws.
         return fragments[position]
     }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence?
    {
        return pages[position]
    }

    companion object
    {
        const val PUBLICATIONS = 0
        const val PARTICIPANTS = 1
        const val DOCS = 2
    }
}
