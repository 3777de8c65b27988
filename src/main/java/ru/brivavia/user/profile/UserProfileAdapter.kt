/*
 * Pager adapter with one untitled page, the user's publications list, which is built from userId
 * and userInfo whenever the pager requests it.
 */
package ru.brivavia.user.profile

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ru.brivavia.base.SmartFragmentStatePagerAdapter
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.brivavia.user.profile.delegates.UserInfo

class UserProfileAdapter(
  context: Context,
  fragmentManager: FragmentManager,
  val userId: Long,
  val userInfo: UserInfo
) : SmartFragmentStatePagerAdapter(fragmentManager) {

  override fun getPageTitle(position: Int): CharSequence = ""

  /**
   * The page count is fixed at one, so getItem ignores position.
   */
  override fun getCount() = 1

  override fun getItem(position: Int): Fragment = PublicationsListFragment.ofUser(userId, userInfo)

}
