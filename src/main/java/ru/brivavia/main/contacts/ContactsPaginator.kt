/*
 * Pages through contacts in two phases: first the users the current user follows, then all other
 * users. Each next call returns one page. Call refresh first to reset the shared state for a given
 * user. Ids collected during the following phase are used to remove those users, and the current
 * user, from the second phase.
 */
package ru.brivavia.main.contacts

import io.reactivex.Single

import ru.brivavia.base.PagedSingleUseCase
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.users.GetMyFollowingUsers
import ru.brivavia.users.User

import timber.log.Timber

class ContactsPaginator(
    private val getMyFollowingUsers: GetMyFollowingUsers,
    private val getAllUsers: LoadUsersUseCase
) {
    /**
     * state, currentPage and hasNext serve both phases and are reset to page 1 and hasNext true at
     * each phase switch.
     */
    private var state = State.FOLLOWING
    private var currentPage = 1
    private val followingIds: MutableList<Long> = mutableListOf()
    private var myUserId: Long = -1
    private var hasNext = true

    private fun reset() {
        currentPage = 1
        hasNext = true
        followingIds.clear()
        state = State.FOLLOWING
    }

    fun refresh(myUserId: Long): Single<PagedContacts> {
        // Until refresh runs, myUserId is -1, so the current user is not excluded from other
        // users.
        this.myUserId = myUserId
        reset()
        return next()
    }

    fun next(): Single<PagedContacts> {
        // Timber.i returns Unit, and run only makes the log happen before the when.
        return Timber.i("Has next? $hasNext, $currentPage").run {
            when (state) {
                State.FOLLOWING -> {
                    // If the following phase has ended without getFollowing switching, the switch
                    // happens here and page 1 of other users is fetched.
                    if (hasNext) getFollowing() else {
                        state = State.OTHER
                        currentPage = 1
                        getOther()
                    }
                }
                State.OTHER -> {
                    // Once the other users are exhausted, an empty page is returned without a
                    // request.
                    if (hasNext) getOther() else Single.just(PagedContacts(emptyList(), state))
                }
            }
        }
    }

    private fun getFollowing(): Single<PagedContacts> {
        val isFirstPage = currentPage == 1
        return getMyFollowingUsers.execute(
            PagedSingleUseCase.Params(currentPage)
        ).doOnSuccess {
            // doOnSuccess runs before map, so map already sees the advanced page and the hasNext
            // value from this response.
            currentPage++
            hasNext = it.hasMore
            it.data.forEach { user ->
                followingIds.add(user.id)
            }
        }.map {
            // For example, an empty first page or a last page with hasMore false switches to
            // OTHER, and needLoadNext tells the caller to call next again.
            val needLoadOther = (isFirstPage && it.data.isEmpty()) || !hasNext
            if (needLoadOther) {
                state = State.OTHER
                hasNext = true
                currentPage = 1
            }
            return@map PagedContacts(
                it.data,
                State.FOLLOWING,
                needAddFollowingsTitle = isFirstPage && it.data.isNotEmpty(),
                needLoadNext = needLoadOther
            )
        }
    }

    private fun getOther(): Single<PagedContacts> {
        val isFirstPage = currentPage == 1
        return getAllUsers.execute(currentPage)
            .doOnSuccess {
                currentPage++
                hasNext = it.hasMore
            }
            .map {
                // Filtering can empty a page, and needLoadNext then asks for another page while
                // the server reports more.
                val data = it.data.filter { user ->
                    user.id !in followingIds && user.id != myUserId
                }
                return@map PagedContacts(
                    data, State.OTHER, isFirstPage && data.isNotEmpty(),
                    needLoadNext = data.isEmpty() && hasNext
                )
            }
    }

    enum class State { FOLLOWING, OTHER }

    class PagedContacts(
        val users: List<User>,
        val state: State,
        val needAddOthersTitle: Boolean = false,
        val needAddFollowingsTitle: Boolean = false,
        val needLoadNext:Boolean=false
    )

}
