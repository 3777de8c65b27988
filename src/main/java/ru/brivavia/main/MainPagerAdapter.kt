/*
 * Supplies the five fragments of the main screen pager, building them once when the adapter is
 * constructed and keeping them for its lifetime. Each page has a fixed position given by the
 * companion constants, and getItem returns the same instance every time that position is asked
 * for. The network settings decide which fragment fills the messenger page.
 */
package ru.brivavia.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import ru.brivavia.base.SmartFragmentPagerAdapter
import ru.brivavia.chat.chats.list.ChatsFragment
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.main.contacts.ContactsFragment
import ru.brivavia.main.messenger.MessengerFragment
import ru.brivavia.main.more.MoreFragment
import ru.brivavia.main.notifications.NotificationsFragment
import ru.brivavia.publications.MainPublicationsListFragment

import timber.log.Timber

class MainPagerAdapter(
    fm: FragmentManager,
    networkSettings: NetworkSettings
) : SmartFragmentPagerAdapter(fm) {

    private val fragments: MutableList<Fragment> = mutableListOf()

    init {
        (0..4).forEach {
            when (it) {
                PUBLICATIONS_POS -> {
                    fragments.add(MainPublicationsListFragment.newInstance())
                }
                CONTACTS_POS -> {
                    fragments.add(ContactsFragment.newInstance())
                }
                MESSENGER_POS -> {
                    Timber.i("NetworkSettings apiUrl: ${networkSettings.apiUrl == null}")
                    // A null apiUrl selects MessengerFragment, and any non-null value selects
                    // ChatsFragment.
                    if (networkSettings.apiUrl == null) {
                        fragments.add(MessengerFragment())
                    } else {
                        fragments.add(ChatsFragment())
                    }
                }

                NOTIFICATIONS_POS -> {
                    fragments.add(NotificationsFragment())
                }
                MENU_POS -> fragments.add(MoreFragment())
            }
        }
    }

    /**
     * Reads the prebuilt list directly, so a position outside 0..4 throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * No tab has a title.
     */
    override fun getPageTitle(position: Int): CharSequence? =
        null

    companion object {
        const val PUBLICATIONS_POS: Int = 0
        const val CONTACTS_POS: Int = 1
        const val MESSENGER_POS: Int = 2
        const val NOTIFICATIONS_POS = 3
        const val MENU_POS: Int = 4
    }
}
