/*
 * Keeps a local copy of one group chat's model and keeps it current from two sources:
 * ChatUpdateManager pushes, and the results of this presenter's own REST calls. Each push replaces
 * the model, and the view is told about changes to the self user's membership and admin rights.
 * Each add, remove or admin request runs on the io scheduler. On success it rebuilds the model
 * with withUsers or withAdmins, then calls the matching view method on the main thread. The update
 * listener is registered at construction and removed in onDestroy, which also clears every
 * subscription started here.
 */
package ru.brivavia.chat.chats.single.settings.participants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.requests.chat.AddChainAdminBody
import ru.brivavia.network.requests.chat.AddParticipantBody
import ru.brivavia.network.requests.chat.RemoveFromChainAdminsBody
import ru.brivavia.network.requests.chat.RemoveParticipantBody
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource
import ru.brivavia.utils.RxBus
import timber.log.Timber

/**
 * Participants of a group chat: admins add and remove users and hand out admin rights. Users
 * chosen in the action mode are kept as ids with their adapter positions.
 */
class ChatParticipantsPresenter(
        private val view: View,
        var chat: ChatModel?,
        private val updatesManager: ChatUpdateManager,
        authDataSource: AuthDataSource,
        private val dataSource: UsersDataSource,
        private val globalBus: RxBus<Any>,
        private val connectionService: ConnectionService
) : SubscriptionsPresenter() {

    private val messagesService: MessagesService = RestApi.createService(MessagesService::class.java)

    private val selfUserId: Long = authDataSource.myUserId()
    /**
     * The model passed in must be non-null at construction, or this line throws; later the field
     * may become null, and the reads below tolerate that.
     */
    private val chatId: Long = chat!!.id

    /**
     * Parallel lists: the user at index i was picked on the adapter row at index i of
     * chosenPositions, and chosenUser keeps both the same length.
     */
    private var chosenUsers = ArrayList<Long>()
    private var chosenPositions = ArrayList<Int>()

    private val chatUpdateListener = object : ChatUpdateManager.Listener {
        override fun onNext(result: ChatResponse?, needOnlyParticipantsUpdate: Boolean) {
            // A push with no response or no chat inside is ignored and leaves the current model as
            // it is.
            val updated = result?.chat ?: return
            val previous = chat
            val prevAdmins = previous?.adminsList ?: emptyList()
            val wasInChain = previous?.isInChain ?: false
            chat = updated
            // Membership is compared with the model before this push, so only a change calls the
            // view: in the chain before and not now calls removeMe; the reverse calls addMe.
            if (wasInChain && !updated.isInChain) view.removeMe(selfUserId)
            if (!wasInChain && updated.isInChain) view.addMe()
            // Only gaining admin rights has its own callback; losing them reaches the view only
            // through updateUsers below.
            if (!prevAdmins.contains(selfUserId) && updated.adminsList.contains(selfUserId)) view.setMeAsAdmin()
            // Called on every non-null push, with both admin lists, so the view can work out which
            // rows changed.
            view.updateUsers(prevAdmins, updated.adminsList, updated.users)
        }

        override fun onError(error: ServerError) {
            Timber.e(error)
        }
    }

    init {
        // Registered here rather than in start, so pushes arrive from construction until
        // onDestroy.
        updatesManager.addListener(chatId, chatUpdateListener)
    }

    /**
     * While the screen is open its rows follow the users' online status, which OnlineUsersHolder
     * announces on the global bus.
     */
    override fun start() {
        subscriptions += globalBus.observeEvents(OnlineUsersHolder.UserStatusUpdate::class.java)
                .map { it as OnlineUsersHolder.UserStatusUpdate }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.updateOnlineStatus(it.id) }, { Timber.e(it) })
    }

    fun onResume() {
        ConnectionService.tryToConnect(connectionService)
    }

    fun getSelfUserId(): Long = selfUserId

    fun isMeAdmin(): Boolean = isUserAdmin(selfUserId)

    fun isUserAdmin(id: Long): Boolean = chat?.adminsList?.contains(id) ?: false

    fun getUsers(): List<Long> = chosenUsers

    /**
     * Replaces the list as a whole; set the matching positions list in the same order, because
     * chosenUser removes from both lists at one shared index.
     */
    fun setUsers(users: ArrayList<Long>) {
        chosenUsers = users
    }

    fun setPositions(positions: ArrayList<Int>) {
        chosenPositions = positions
    }

    /**
     * A second choice of the same user takes it out of the selection.
     */
    fun chosenUser(id: Long, position: Int) {
        // For example, with chosenUsers [7, 9] and chosenPositions [2, 5], choosing 7 again
        // removes index 0 from both, leaving [9] and [5].
        val index = chosenUsers.indexOf(id)
        if (index >= 0) {
            chosenUsers.removeAt(index)
            chosenPositions.removeAt(index)
        } else {
            chosenUsers.add(id)
            chosenPositions.add(position)
        }
    }

    fun removeUserFromGroup() {
        // The selection is copied and cleared before the request, so it is gone even when the
        // request fails.
        val ids = ArrayList(chosenUsers)
        // Rows go from the last one, so that removing a row does not shift the ones still to go.
        val positions = chosenPositions.sortedDescending()
        chosenUsers = ArrayList()
        chosenPositions = ArrayList()
        // With nothing selected, no request is made and no dialog is shown.
        if (ids.isEmpty()) return

        view.showViewLoadingDialog()
        subscriptions += RestApi.prepareRequest(messagesService.removeParticipant(RemoveParticipantBody(chatId, ids)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({
                    // The local model drops the removed ids. With positions [2, 5] sorted to [5,
                    // 2], row 5 is removed before row 2.
                    chat = chat?.let { withUsers(it, it.users.filter { user -> !ids.contains(user.id) }) }
                    positions.forEach { view.onUserRemoved(it) }
                }, { view.switchToError(it.message ?: "") })
    }

    fun addToChainAdmins(id: Long, position: Int) {
        subscriptions += RestApi.prepareRequest(messagesService.addToChainAdmins(AddChainAdminBody(chatId, id)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    chat = chat?.let { withAdmins(it, it.adminsList + id) }
                    view.setUserAsAdmin(position)
                }, { view.switchToError(it.message ?: "") })
    }

    fun removeFromChainAdmins(id: Long, position: Int) {
        subscriptions += RestApi.prepareRequest(messagesService.removeFromChainAdmins(RemoveFromChainAdminsBody(chatId, id)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    chat = chat?.let { withAdmins(it, it.adminsList - id) }
                    view.onUserRemovedFromAdmins(position)
                }, { view.switchToError(it.message ?: "") })
    }

    /**
     * The users already in the chat are left out; the others are fetched in full and added.
     */
    fun addUsersToGroup(users: ArrayList<UserViewModel>?) {
        val present = chat?.users?.map { it.id } ?: emptyList()
        // A null argument returns at once. For example, with chat users [1, 2] and chosen [2, 3],
        // only [3] is sent.
        val ids = users?.map { it.id }?.filter { !present.contains(it) } ?: return
        if (ids.isEmpty()) return

        view.showViewLoadingDialog()
        // Once the server accepts, each added user is fetched one at a time in ids order, and
        // toList gathers them in that order. Any failed fetch goes to the error branch, and then
        // neither the model nor the view is updated.
        subscriptions += RestApi.prepareRequest(messagesService.addParticipant(AddParticipantBody(chatId, ids)))
                .flatMap { io.reactivex.Observable.fromIterable(ids).concatMapSingle { dataSource.getUser(it) }.toList() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ added ->
                    chat = chat?.let { withUsers(it, it.users + added) }
                    view.onUsersAdded(ArrayList(added))
                }, { view.switchToError(it.message ?: "") })
    }

    fun onDestroy() {
        updatesManager.removeListener(chatId, chatUpdateListener)
        // Disposes every pending request, so no view callback runs after destruction.
        subscriptions.clear()
    }

    /**
     * Copies every field of the model except the one being replaced.
     */
    private fun withUsers(chat: ChatModel, users: List<User>) =
            ChatModel(chat.id, chat.title, chat.photo, chat.isInChain, chat.settings, users, chat.adminsList)

    private fun withAdmins(chat: ChatModel, admins: List<Long>) =
            ChatModel(chat.id, chat.title, chat.photo, chat.isInChain, chat.settings, chat.users, admins)

    interface View {
        fun switchToError(message: String)
        fun showViewLoadingDialog()
        fun dismissViewLoadingDialog()
        fun removeMe(selfUserId: Long)
        fun addMe()
        fun onUsersAdded(users: ArrayList<User>)
        fun onUserRemoved(position: Int)
        fun onUserRemovedFromAdmins(position: Int)
        fun setUserAsAdmin(position: Int)
        fun setMeAsAdmin()
        fun updateUsers(prevAdminsList: List<Long>, newAdminsList: List<Long>, users: List<User>)
        fun onChatRemoved()
        /** userId is OnlineUsersHolder.UserStatusUpdate.ALL_USERS when every status changed. */
        fun updateOnlineStatus(userId: Long)
    }
}
