package ru.brivavia.chat.chats.list

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.chat.ChatList
import ru.brivavia.utils.RxBus
import timber.log.Timber

/**
 * The user's chats, newest first as the server orders them, in pages, with the ids of the chats
 * that have unread messages. A chat or a message arriving on the global bus reloads the first page.
 */
class ChatsPresenter(
        private val view: View,
        authDataSource: AuthDataSource,
        private val messageDataSource: MessageDataSource,
        private val globalBus: RxBus<Any>,
        private val connectionService: ConnectionService,
        private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    private val messagesService: MessagesService = RestApi.createService(MessagesService::class.java)

    val selfUserId: Long = authDataSource.myUserId()

    private var loadMoreUrl: String? = null
    private var isLoading = false

    override fun start() {
        view.showLoad()
        reload()

        subscriptions += globalBus.observeEvents(ChatModel::class.java)
                .mergeWith(globalBus.observeEvents(MessageModel::class.java))
                .observeOn(uiScheduler)
                .subscribe({ reload() }, { Timber.e(it) })

        subscriptions += globalBus.observeEvents(UpdateChatPhotoEvent::class.java)
                .map { it as UpdateChatPhotoEvent }
                .observeOn(uiScheduler)
                .subscribe({ view.updateChatPhoto(it.chatId, it.photo) }, { Timber.e(it) })
    }

    fun onResume() {
        ConnectionService.tryToConnect(connectionService)
    }

    fun reload() {
        loadMoreUrl = null
        load(messagesService.getActiveChats(), true)
    }

    /**
     * Does nothing while a page loads or after the last page.
     */
    fun loadMore() {
        val url = loadMoreUrl ?: return
        load(messagesService.getChats(url), false)
    }

    private fun load(request: Single<ChatList>, isFirstPage: Boolean) {
        if (isLoading && !isFirstPage) return
        isLoading = true
        val unread = if (isFirstPage) messageDataSource.getUnreadChats().onErrorReturnItem(emptyList()) else Single.just(emptyList())

        subscriptions += RestApi.prepareRequest(request)
                .zipWith(unread, { page: ChatList, unreadIds: List<Long> -> Pair(page, unreadIds) })
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .doAfterTerminate { isLoading = false }
                .subscribe({ (page, unreadIds) ->
                    loadMoreUrl = page.load_more_url
                    val chats = page.data ?: emptyList()
                    if (isFirstPage) {
                        view.showChats(chats, unreadIds)
                    } else {
                        view.addChats(chats)
                    }
                }, {
                    Timber.e(it)
                    view.showError(it.message)
                })
    }

    interface View {
        fun showLoad()
        fun showError(message: String?)
        fun showChats(chats: List<ChatModel>, unreadIds: List<Long>)
        fun addChats(chats: List<ChatModel>)
        fun updateChatPhoto(chatId: Long, photo: String)
    }
}
