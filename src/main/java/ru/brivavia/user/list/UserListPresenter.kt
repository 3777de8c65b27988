/*
 * Loads the followers or the followed users of userId one page at a time and passes each result to
 * the View on the main thread. start picks the request from isGettingSubscribers. Both branches
 * read the shared page counter and set isNoMoreData. getMoreParticipants moves page forward, and
 * reloadParticipants resets it to 1. Each request is added to the base class's subscriptions. Only
 * the follower branch prefetches images.
 */
package ru.brivavia.user.list

import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.users.GetFollowerUsers
import ru.brivavia.users.GetFollowingUsers
import ru.brivavia.utils.toViewModel

import timber.log.Timber

class UserListPresenter(
    val isGettingSubscribers: Boolean,
    val userId: Long,
    private val getFollowingUsers: GetFollowingUsers,
    private val getFollowersUsers: GetFollowerUsers,
    val view: View
) : SubscriptionsPresenter() {

    /**
     * Set from the response's hasMore. While it is true, getMoreParticipants does nothing.
     */
    var isNoMoreData: Boolean = false
    lateinit var loadMoreUrl: String
    /**
     * Counts from 1. Page 1 shows the full-screen loader and tells the view to replace the list.
     */
    var page: Int = 1

    override fun start() {
        if (isGettingSubscribers) {
            getFollowers()
        } else {
            getFollowing()
        }
    }

    private fun prefetch(list: List<UserViewModel>) {
        // Avatar URLs come first, then photolayer URLs, with nulls dropped. For example, two
        // users, one with no photolayer, give three URLs.
        val doubleList = list.map { it.avatarUrl } + list.map { it.photolayerUrl }
        view.prefetch(doubleList.filterNotNull())
    }

    private fun getFollowers() {
        if (page == 1) view.showLoad()
        subscriptions += getFollowersUsers.execute(
            GetFollowerUsers.Params(
                id = userId, page = page
            )
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val userList = it.data.map {
                    it.toViewModel()
                }
                isNoMoreData = !it.hasMore
                prefetch(userList)
                // page == 1 becomes isInitial, so only the first page clears the adapter.
                view.displayUsers(userList, page == 1)
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    private fun getFollowing() {
        if (page == 1) view.showLoad()
        subscriptions += getFollowingUsers.execute(
            GetFollowingUsers.Params(
                id = userId, page = page
            )
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val userList = it.data.map {
                    it.toViewModel()
                }
                isNoMoreData = !it.hasMore
                view.displayUsers(userList, page == 1)
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    fun getMoreParticipants() {
        // Stops a further request once the last response said no more pages exist.
        if (isNoMoreData) return
        page++
        start()
    }

    fun reloadParticipants() {
        // Clears the flag so that paging can work again after a reload.
        isNoMoreData = false
        page = 1
        start()
    }

    interface View {
        fun showLoad()

        fun showError(text: String?)

        fun displayUsers(users: List<UserViewModel>, isInitial: Boolean)

        fun prefetch(urls: List<String>)
    }

}
