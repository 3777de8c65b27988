/*
 * Serves as presenter for a chat settings View. start registers the chat listener with the
 * ChatUpdateManager and subscribes to the stored settings and to photo events; the public actions
 * run their requests on the io scheduler and report back on the main thread; onDestroy undoes
 * start. The current chat lives in the mutable chat field: manager updates replace it, while
 * actions and photo events change it in place. Its id is copied once into chatId, so the
 * constructor needs a non-null chat.
 */
package ru.brivavia.chat.chats.single.settings

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.list.UpdateChatPhotoEvent
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.requests.chat.EditableChatBody
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.settings.push.SetAllSettingsUseCase
import ru.brivavia.utils.RxBus
import timber.log.Timber

/**
 * Settings of one chat: notifications (the chat id in blockedChatsForNotifications), editing of
 * messages (admins only), leaving and removing the chat. Changes made elsewhere reach it through
 * the ChatUpdateManager and the global bus.
 */
class ChatSettingsPresenter(
        private val view: View,
        var chat: ChatModel?,
        private val chatUpdateManager: ChatUpdateManager,
        private val getAllSettings: GetAllSettingsUseCase,
        private val setAllSettings: SetAllSettingsUseCase,
        authDataSource: AuthDataSource,
        private val globalBus: RxBus<Any>,
        private val connectionService: ConnectionService
) : SubscriptionsPresenter() {

    private val messagesService: MessagesService = RestApi.createService(MessagesService::class.java)

    /**
     * Read once, at construction; the admin checks and removeMe compare against it.
     */
    val selfUserId: Long = authDataSource.myUserId()

    /**
     * Fixed at construction, where chat!! throws if the chat is null. Replacing chat later never
     * changes this id.
     */
    private val chatId: Long = chat!!.id

    private val chatUpdateListener = object : ChatUpdateManager.Listener {
        override fun onNext(result: ChatResponse?, needOnlyParticipantsUpdate: Boolean) {
            // A null response, or a response without a chat, is ignored.
            val updated = result?.chat ?: return
            // Membership and admin state are captured before chat is replaced so that transitions
            // can be detected. A null chat counts as out of the chain.
            val wasInChain = chat?.isInChain ?: false
            val wasAdmin = isMeAdmin()
            chat = updated
            view.updateToolbarParticipantsAvatar(updated)
            // The view hears only about changes. Being in the chain and then not gives removeMe,
            // and the reverse gives addMe. Losing admin has no callback.
            if (wasInChain && !updated.isInChain) view.removeMe(selfUserId)
            if (!wasInChain && updated.isInChain) view.addMe()
            if (!wasAdmin && isMeAdmin()) view.setMeAsAdmin()
            // The editing switch is updated only when the new chat carries settings.
            updated.settings?.let { view.updateEditingEnabledState(it.isMessagesEditable) }
        }

        override fun onError(error: ServerError) {
            Timber.e(error)
        }
    }

    override fun start() {
        // Registered under chatId here and removed under the same id in onDestroy.
        chatUpdateManager.addListener(chatId, chatUpdateListener)

        val settings = chat!!.settings
        // A chat without settings hides the editing control entirely.
        if (settings == null) view.hideEditing() else view.updateEditingEnabledState(settings.isMessagesEditable)

        // Notifications count as on unless the chat id, as a string, is in the blocked set. If
        // loading fails they are shown as on.
        subscriptions += getAllSettings.execute(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.setNotificationsEnabled(!it.blockedChatsForNotifications.contains(chatId.toString())) },
                        { Timber.e(it); view.setNotificationsEnabled(true) })

        // Photo events of other chats are filtered out before they reach the main thread.
        subscriptions += globalBus.observeEvents(UpdateChatPhotoEvent::class.java)
                .map { it as UpdateChatPhotoEvent }
                .filter { it.chatId == chatId }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Also stored on chat, so later reads of the model see the new photo.
                    chat?.photo = it.photo
                    view.setGroupAvatar(it.photo)
                }, { Timber.e(it) })
    }

    fun onResume() {
        // Tries to connect again on every resume.
        ConnectionService.tryToConnect(connectionService)
    }

    /**
     * False when the chat or its admin list is missing, or when the user's id is not in the list.
     */
    fun isMeAdmin(): Boolean = chat?.adminsList?.contains(selfUserId) ?: false

    /**
     * Enabled notifications take the chat id out of the blocked set; disabled ones put it in.
     */
    fun resetNotificationsSettings(isEnabled: Boolean) {
        subscriptions += getAllSettings.execute(null)
                .flatMapCompletable {
                    // Copied into a HashSet so the loaded settings stay untouched and a repeated
                    // id is not added twice. For example, blocked {"5"} with chatId 7 and
                    // disabling gives {"5", "7"}.
                    val blocked = HashSet(it.blockedChatsForNotifications)
                    if (isEnabled) blocked.remove(chatId.toString()) else blocked.add(chatId.toString())
                    // Every other setting is written back with the value just read; only the
                    // blocked set differs.
                    setAllSettings.execute(SetAllSettingsUseCase.Params(
                            it.isPushEnabled, it.isVibrationEnabled, it.isSoundEnabled, it.isLEDEnabled, blocked))
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {
                    Timber.e(it)
                    // The switch keeps the state the user set, and the failure appears as the
                    // view's error.
                    view.showError(it.message)
                })
    }

    fun resetChatEditable(isEditable: Boolean) {
        // On success only the local settings flag changes, since the switch already shows the new
        // state.
        subscriptions += RestApi.prepareRequest(messagesService.setChatEditable(EditableChatBody(isEditable, chatId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    chat?.settings?.isMessagesEditable = isEditable
                }, {
                    Timber.e(it)
                    // The switch goes back to the state the server still has.
                    view.updateEditingEnabledState(!isEditable)
                })
    }

    /**
     * After a delete or a leave the chat handed back is out of the chain, so the conversation
     * closes, and the chat list reloads on it from the bus.
     */
    fun removeChat() {
        // The dialog opens before the request, and doAfterTerminate closes it on success and on
        // failure alike.
        view.showViewLoadingDialog()
        subscriptions += RestApi.prepareRequest(messagesService.deleteChain(chatId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ chat?.isInChain = false; globalBus.send(chat!!); view.onChatRemoved() }, { view.showError(it.message) })
    }

    /**
     * Follows the same flow as removeChat, with the leave request and onGroupLeaved at the end.
     */
    fun leaveGroup() {
        view.showViewLoadingDialog()
        subscriptions += RestApi.prepareRequest(messagesService.leaveGroup(chatId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ chat?.isInChain = false; globalBus.send(chat!!); view.onGroupLeaved() }, { view.showError(it.message) })
    }

    /**
     * Undoes start: it removes the listener and disposes every subscription still running.
     */
    fun onDestroy() {
        chatUpdateManager.removeListener(chatId, chatUpdateListener)
        subscriptions.clear()
    }

    interface View {
        fun showLoad()
        fun showError(message: String?)
        fun showMain()
        fun hideEditing()
        fun updateEditingEnabledState(state: Boolean)
        fun updateToolbarParticipantsAvatar(chat: ChatModel?)
        fun removeMe(selfUserId: Long)
        fun addMe()
        fun setNotificationsEnabled(isEnabled: Boolean)
        fun setMeAsAdmin()
        fun onGroupLeaved()
        fun setGroupAvatar(chatAvatar: String)
        fun showViewLoadingDialog()
        fun dismissViewLoadingDialog()
        fun onChatRemoved()
    }
}
