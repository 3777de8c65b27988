/*
 * Drives a user profile screen. It first loads the signed-in user from offline storage. If that
 * user's id differs from userId, it fetches the requested profile from the network; otherwise it
 * loads wallet state and uses the local user directly. Both paths go through onUserInfoLoaded,
 * which sets user, userName and isFollowing and fills the header, and then through
 * loadSubscribersOfUser. Every Rx chain is added to the inherited subscriptions and observed on a
 * UI-bound scheduler before it touches the view. openQR, openChat and changeFollowState read user,
 * so they depend on a profile having loaded first.
 */
package ru.brivavia.user.profile

import android.graphics.Bitmap
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.GetMyOfflineUser
import ru.brivavia.base.DataPage
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.currency.GetWalletState
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.network.response.user.UserStatistics
import ru.brivavia.publications.FollowUser
import ru.brivavia.publications.GetUser
import ru.brivavia.publications.UpdatePresenceStatus
import ru.brivavia.user.profile.delegates.UserInfo
import ru.brivavia.users.GetFollowerUsers
import ru.brivavia.users.GetOfflineState
import ru.brivavia.users.GetUserStats
import ru.brivavia.users.State
import ru.brivavia.users.User
import ru.brivavia.utils.toBitmapFromPng
import ru.brivavia.utils.toViewModel
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

/**
 * userId is the profile being displayed, and getMyUser compares it with the signed-in user's id to
 * choose the loading path.
 */
class UserProfilePresenter(private val view: View,
                           private val getMyOfflineUser: GetMyOfflineUser,
                           private val getUserInfo: GetUser,
                           private val followUser: FollowUser,
                           private val authDataSource: AuthDataSource,
                           private val getOfflineState: GetOfflineState,
                           private val getUserStats: GetUserStats,
                           private val networkSettings: NetworkSettings,
                           private val getFollowerUsers: GetFollowerUsers,
                           private val getCurrentBalance: GetWalletState,
                           private val updatePresenceStatus: UpdatePresenceStatus,
                           @UiThread private val uiScheduler: Scheduler,
                           private val userId: Long) : SubscriptionsPresenter() {
    /**
     * This is read once at construction from authDataSource, and the isFollowing setter compares
     * user.id against it to decide whether follow actions are shown.
     */
    var selfUserId: Long = authDataSource.myUserId()
    lateinit var myUser: User
    var isFollowing: Boolean? = null
        /**
         * The setter reads user, so user must be assigned before isFollowing, as onUserInfoLoaded
         * does. On another user's profile, a null value leaves the action views untouched.
         */
        private set(value) {
            field = value
            if (user.id != selfUserId) {
                Timber.i("This user is not me")
                if (value != null) {
                    view.showActions()
                    view.changeFollowState(value)
                    view.showActionReward()
                }
            } else {
                view.hideActions()
            }
        }
    lateinit var user: User
   internal lateinit var userName: String
        private set
    /**
     * Set while a follow request is in flight so repeated taps send no overlapping requests.
     * doAfterTerminate clears it after success or error.
     */
    private var blockFollowingChange: Boolean = false

    interface View {
        fun changeFollowState(isFollowing: Boolean)
        fun fillUserHeader(user: User)
        fun showUserInfo(userInfo: UserInfo)
        fun showError(message: String?)
        fun openOuterChat()
        fun openInnerChat(user: User)
        fun openQR(text: String)
        fun showActions()
        fun hideActions()
        fun hideCurrency()
        fun showCurrency(text: String, image: Bitmap?)
        fun setBalance(text: String?)
        fun showActionReward()
        fun setStatus(icon: String, text: String)
    }

    override fun start() {
        getMyUser()
    }

    private fun getState() {
        subscriptions += getOfflineState.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ it ->
                    if (it != null) {
                        // The wallet UI depends on the "wallets" entry in the state's feature
                        // list. Without it the currency views are hidden, and a null state changes
                        // nothing.
                        val hasWallet = it.features.contains("wallets")
                        if (hasWallet) {
                            getCurrentBalance(it)
                        } else if (!hasWallet) {
                            view.hideCurrency()
                        }
                    }
                }, { Timber.e(it) })
    }

    fun getCurrentBalance(it: State) {
        subscriptions += getCurrentBalance.execute(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it ->
                    val png = it.settings.currencySettings.file.toBitmapFromPng()
                    view.showCurrency(it.settings.currencySettings.name, png)
                    view.setBalance(it.wallet.balance.toString())
                }, { Timber.e(it) })
    }

    fun updateStatus(icon: String, text: String) {
        // The result is discarded, and failures are only logged, not shown to the user.
        subscriptions += updatePresenceStatus.execute(UpdatePresenceStatus.Params(icon, text))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { Timber.e(it) })
    }


    private fun getMyUser() {
        subscriptions += getMyOfflineUser.execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                    myUser = it
                    // Only the signed-in user's own profile loads wallet state, and it reuses the
                    // offline user instead of making a network request.
                    if (myUser.id != userId) {
                        getUserInfo()
                    } else {
                        getState()
                        onUserInfoLoaded(myUser)
                        loadSubscribersOfUser(myUser)
                    }
                }, { processError(it) })
    }

    private fun onUserInfoLoaded(user: User) {
        userName = user.fullName
        this.user = user
        isFollowing = user.isFollowedByCurrentUser
        view.fillUserHeader(user)
    }


    private fun loadSubscribersOfUser(user: User) {

        // zip waits for both the first page of followers and the statistics. If either request
        // fails, the error goes to processError and no user info is shown.
        subscriptions += Single.zip(getFollowerUsers.execute(GetFollowerUsers.Params(user.id, 1)),
                getUserStats.execute(GetUserStats.Params(user.id)),
                BiFunction<DataPage<User>, UserStatistics, Pair<DataPage<User>, UserStatistics>> { t1, t2 -> Pair(t1, t2) })
                .observeOn(uiScheduler)
                .subscribe(
                        { pair ->
                            val shortUsers = pair.first.data.map { it.toViewModel() }
                            // Region and subdivision come from the user passed in, while the
                            // follower count comes from the statistics response.
                            view.showUserInfo(UserInfo(user.info.region, user.info.subdivision, shortUsers, pair.second.followers))
                        },
                        {
                            processError(it)
                        })
    }

    private fun getUserInfo() {

        // Errors here reach the view directly as the throwable's message, the same effect
        // processError has.
        subscriptions += getUserInfo.execute(GetUser.Params(userId))
                .observeOn(uiScheduler)
                .subscribe(
                        { user ->
                            this.user = user
                            onUserInfoLoaded(user)
                            loadSubscribersOfUser(this.user)
                        },
                        { view.showError(it.message) }
                )
    }

    @Throws(UnsupportedEncodingException::class)
    fun openQR() {
        var url = networkSettings.baseUrl + "/People/" + URLEncoder.encode(user.mainAlias, "utf-8")
        if (!url.startsWith("http://") && !url.startsWith("https://")) url= "https://$url"
        Timber.i("Url: $url")
        view.openQR(url)
    }

    fun openChat() {

        // A null apiUrl sends the user to the outer chat, and any other value opens the in-app
        // chat with the loaded user.
        if (networkSettings.apiUrl == null) {
            view.openOuterChat()
        } else {
            view.openInnerChat(user)
        }
    }

    fun changeFollowState() {
        // Calls are ignored while a request is pending or while the follow state is still unknown.
        if (!blockFollowingChange && isFollowing != null) {
            blockFollowingChange = true
            // Sends the opposite of the current state. The local flag only flips after success, so
            // a failed request leaves the UI unchanged.
            subscriptions += followUser.execute(FollowUser.Params(userId, !isFollowing!!))
                    .observeOn(uiScheduler)
                    .doAfterTerminate { blockFollowingChange = false }
                    .subscribe({
                        isFollowing = !isFollowing!!
                        view.changeFollowState(isFollowing!!)

                    }, this::processError)
        }
    }

    fun processError(error: Throwable) {
        view.showError(error.message)
    }

    /**
     * Reruns the whole chain from the offline user, adding new subscriptions alongside any earlier
     * ones.
     */
    fun reloadData() {
        getMyUser()
    }
}
