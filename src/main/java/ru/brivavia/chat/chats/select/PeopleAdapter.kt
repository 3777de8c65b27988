/*
 * Paginated adapter over mixed items that can ask RecyclerView to rebind the rows of one user.
 * Both methods walk the items by index and call notifyItemChanged for every UserViewModel whose id
 * matches, so a user listed twice gets both rows rebound. On an empty list neither method does
 * anything.
 */
package ru.brivavia.chat.chats.select

import ru.brivavia.base.pagination.chat.PaginationAdapter
import ru.brivavia.group.modify.addparticipant.UserViewModel

class PeopleAdapter : PaginationAdapter<Any> {

    constructor(loader: Loader) : super(loader) {}
    constructor(loader: Loader, direction: String) : super(loader, direction) {}
    constructor(loader: Loader, direction: String, itemThreshold: Int) : super(loader, direction, itemThreshold) {}

    fun userOnlineStatusChanged(userId: Long) {
        val msgCount = items.size

        if (msgCount > 0) {
            for (i in 0 until msgCount) {
                val item = items[i]
                if (item is UserViewModel) {
                    if (item.id == userId) {
                        // Rebinding position i makes the row's delegate read that user's current
                        // state again.
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }

    /**
     * Same scan and rebind as userOnlineStatusChanged, keyed by user id.
     */
    fun setChatInstalled(userId: Long) {
        val msgCount = items.size

        if (msgCount > 0) {
            for (i in 0 until msgCount) {
                val item = items[i]
                if (item is UserViewModel) {
                    if (item.id == userId) {
                        notifyItemChanged(i)
                    }
                }
            }
        }
    }

}
