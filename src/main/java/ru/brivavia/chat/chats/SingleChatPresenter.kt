/*
 * Drives one conversation screen and keeps its state. start subscribes to bus events whose chat id
 * is compared with the current chat at each event, so it may run before any chat is loaded.
 * loadChatById or loadChatByUser sets the chat through onChatLoaded, then loadMessages fetches the
 * first page. pageToMessages stores the next page link that loadOlderMessages follows. Requests
 * run on Schedulers.io and report on uiScheduler. Every disposable goes into subscriptions, and
 * chat, user, loadMoreUrl, isLoadingMore and lastTypingSent are shared by all methods.
 */
package ru.brivavia.chat.chats

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.single.future.SendMessageHelper
import ru.brivavia.chat.chats.single.future.message.ForwardFutureMessage
import ru.brivavia.chat.chats.single.future.message.FutureMessage
import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.UploadFiles
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.GetTypingModel
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.SendTypingModel
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageBody
import ru.brivavia.network.requests.chat.EditMessageLocalBody
import ru.brivavia.network.response.chat.MessageList
import ru.brivavia.publications.Attachment
import ru.brivavia.users.User
import ru.brivavia.utils.RxBus
import ru.brivavia.utils.StringUtils
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * One conversation: the chat (by its id, or by the other user, whose chain may not exist until the
 * first message), its messages in time order with older pages on demand, sending, replying,
 * forwarding, editing and deleting, read marks, typing and the hub's events from the global bus.
 * Plain messages and forwards go through the FutureMessagesService queue by sender.
 */
class SingleChatPresenter(
        private val view: View,
        authDataSource: AuthDataSource,
        private val messageDataSource: MessageDataSource,
        uploadFiles: UploadFiles,
        private val downloadFile: DownloadFile,
        private val globalBus: RxBus<Any>,
        private val connectionService: ConnectionService,
        private val uiScheduler: Scheduler,
        private val sender: (FutureMessage) -> Unit
) : SubscriptionsPresenter() {

    private val messagesService: MessagesService = RestApi.createService(MessagesService::class.java)
    /**
     * Used only on the direct path of sendMessage (replies and a first message that creates the
     * chain) to upload files and validate; queued messages go through sender instead.
     */
    private val sendMessageHelper = SendMessageHelper(uploadFiles)

    /**
     * Read once at construction; it separates the user's own messages from others' in read marks,
     * typing and author checks.
     */
    val selfUserId: Long = authDataSource.myUserId()

    /**
     * Set only by onChatLoaded. While null, loadMessages, deleteMessages and onTyping return
     * early, and sendMessage takes the chain-creating path.
     */
    var chat: ChatModel? = null
        private set

    /**
     * The other user of a chat opened by user, kept for the first message when no chain exists.
     */
    private var user: User? = null

    /**
     * Overwritten by every page, first or older; a null link from the server stops
     * loadOlderMessages. Calling loadMessages again resets it to the first page's link.
     */
    private var loadMoreUrl: String? = null
    /**
     * Keeps a second older-page request from starting while one runs; doAfterTerminate clears it
     * on success and on error alike.
     */
    private var isLoadingMore = false
    /**
     * Wall-clock milliseconds of the last typing event sent; starting at 0 lets the first onTyping
     * through.
     */
    private var lastTypingSent = 0L

    override fun start() {
        // A new message for this chat is converted to text, shown, and marked as read when another
        // user wrote it; only that one message is marked.
        subscriptions += globalBus.observeEvents(MessageModel::class.java)
                .map { it as MessageModel }
                .filter { it.chainId == chat?.id }
                .observeOn(uiScheduler)
                .subscribe({
                    fillText(it)
                    view.onNewMessage(it)
                    if (it.authorId != selfUserId) markAsRead(listOf(it))
                }, { Timber.e(it) })

        subscriptions += globalBus.observeEvents(EditMessageLocalBody::class.java)
                .map { (it as EditMessageLocalBody).message }
                .filter { it.chainId == chat?.id }
                .observeOn(uiScheduler)
                .subscribe({
                    fillText(it)
                    view.onMessageEdited(it)
                }, { Timber.e(it) })

        // Delete events carry chatId, not chainId, so the filter compares that field.
        subscriptions += globalBus.observeEvents(DeleteMessagesBody::class.java)
                .map { it as DeleteMessagesBody }
                .filter { it.chatId == chat?.id }
                .observeOn(uiScheduler)
                .subscribe({ view.onMessagesDeleted(it.messageIds) }, { Timber.e(it) })

        // Each typing event shows the indicator, and debounce hides it only after 3 seconds with
        // no further event. For example, events at 0 s and 2 s hide it at 5 s. Debouncing on
        // uiScheduler keeps the hide on the UI thread.
        subscriptions += globalBus.observeEvents(GetTypingModel::class.java)
                .map { it as GetTypingModel }
                .filter { it.chainId == chat?.id && it.userId != selfUserId }
                .observeOn(uiScheduler)
                .doOnNext { view.showTyping(true) }
                .debounce(3, TimeUnit.SECONDS, uiScheduler)
                .subscribe({ view.showTyping(false) }, { Timber.e(it) })

        // A chat with the same id sent on the bus, for example after a rename, refreshes the title
        // and the view.
        subscriptions += globalBus.observeEvents(ChatModel::class.java)
                .map { it as ChatModel }
                .filter { it.id == chat?.id }
                .observeOn(uiScheduler)
                .subscribe({ onChatLoaded(it) }, { Timber.e(it) })
    }

    fun onResume() {
        // Runs on every resume, so a dropped connection gets a new attempt each time the screen
        // returns.
        ConnectionService.tryToConnect(connectionService)
    }

    fun loadChatById(chatId: Long) {
        view.showLoad()
        // A response without a chat fails at chat!!, and that error goes to showError.
        // onChatLoaded must come first because loadMessages reads chat.id.
        subscriptions += RestApi.prepareRequest(messagesService.getChat(chatId))
                .map { it.chat!! }
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ onChatLoaded(it); loadMessages() }, { view.showError(it.message) })
    }

    /**
     * A user with no chain yet gets an empty conversation; the chain is made by the first message.
     */
    fun loadChatByUser(user: User) {
        // Stored before the request so the title fallback in onChatLoaded and the createChat call
        // in sendMessage can use this user.
        this.user = user
        view.showTitle(user.fullName)
        view.showLoad()
        subscriptions += RestApi.prepareRequest(messagesService.getChatByUser(user.id))
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ response ->
                    val loaded = response.chat
                    // No chain yet: chat stays null, so the next sendMessage creates the chain
                    // with this user.
                    if (loaded == null) {
                        view.showMessages(emptyList())
                    } else {
                        onChatLoaded(loaded)
                        loadMessages()
                    }
                }, {
                    // A failed lookup is handled like a missing chain: it is logged as a warning
                    // and shows an empty conversation.
                    Timber.w(it)
                    view.showMessages(emptyList())
                })
    }

    /** Also the chat that the settings screen hands back, so that its changes show at once. */
    fun onChatLoaded(loaded: ChatModel) {
        chat = loaded
        // Falls back to the other user's name when the chat has no title; for a chat opened by id,
        // user is null and the title is null.
        view.showTitle(loaded.title ?: user?.fullName)
        view.onChatUpdated(loaded)
    }

    private fun loadMessages() {
        val chatId = chat?.id ?: return
        subscriptions += RestApi.prepareRequest(messagesService.getMessagesForChat(chatId))
                .map { page -> pageToMessages(page) }
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ messages ->
                    view.showMessages(messages)
                    // Only the first page is marked as read here; older pages from
                    // loadOlderMessages are not.
                    markAsRead(messages)
                }, { view.showError(it.message) })
    }

    /**
     * Older messages, from the page link of the last load. Does nothing after the first page.
     */
    fun loadOlderMessages() {
        val url = loadMoreUrl ?: return
        if (isLoadingMore) return
        isLoadingMore = true
        subscriptions += RestApi.prepareRequest(messagesService.getMessages(url))
                .map { page -> pageToMessages(page) }
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .doAfterTerminate { isLoadingMore = false }
                .subscribe({ view.addOlderMessages(it) }, { Timber.e(it) })
    }

    /**
     * Runs inside map on the io thread and, as a side effect, stores the next page link. A null
     * data list gives an empty page; messages come back in ascending createdAt order with text
     * filled.
     */
    private fun pageToMessages(page: MessageList): List<MessageModel> {
        loadMoreUrl = page.load_more_url
        val messages = (page.data ?: emptyList()).sortedBy { it.createdAt }
        messages.forEach { fillText(it) }
        return messages
    }

    private fun fillText(message: MessageModel) {
        // Views read text, the plain form of the HTML in message, so every message must pass
        // through here before it is shown.
        message.text = StringUtils.fromHtmlCompat(message.message).toString()
    }

    private fun markAsRead(messages: List<MessageModel>) {
        // Skips the user's own messages and those with id 0. For example, others' messages 5 and 0
        // and own message 6 give [5]; an empty result sends no request.
        val ids = messages.filter { it.authorId != selfUserId && it.id != 0L }.map { it.id }
        if (ids.isEmpty()) return
        subscriptions += RestApi.prepareRequest(messagesService.markMessageAsRead(ids.toMutableList()))
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Timber.e(it) })
    }

    /**
     * Null while no chat is loaded or when the author is not among chat.users.
     */
    fun getAuthorName(authorId: Long): String? = chat?.users?.firstOrNull { it.id == authorId }?.fullName

    /**
     * False until a chat with settings is loaded.
     */
    fun isMessagesEditable(): Boolean = chat?.settings?.isMessagesEditable ?: false

    /**
     * Text with the local files attached. Into an existing chain it goes through the queue (or as
     * a quote of quoted); to a user with no chain it makes the chain.
     */
    fun sendMessage(text: String, filePaths: List<String>, quoted: MessageModel?) {
        // Local copies of the mutable properties allow smart casts and keep the lambdas on the
        // values from the moment of sending.
        val currentChat = chat
        val otherUser = user
        // There are three routes. With a chat and no quote, the message is queued through sender.
        // With no chat and no user, nothing happens. Otherwise it is sent directly: as a reply
        // when a chat exists, or as a new chain to the user.
        if (currentChat != null && quoted == null) {
            sender(TextFutureMessage(currentChat.id, text, filePaths))
            view.onMessageQueued()
            return
        }
        if (currentChat == null && otherUser == null) return

        // Chat id 0 when no chain exists yet; this object only feeds upload and validation here.
        val message = TextFutureMessage(currentChat?.id ?: 0L, text, filePaths)
        // Without files the upload step is skipped and an empty id list goes on.
        val upload = if (filePaths.isEmpty()) Single.just(emptyList()) else sendMessageHelper.uploadFiles(message).map { files -> files.map { it.id } }
        view.showSending(true)
        subscriptions += upload
                .flatMap { fileIds ->
                    sendMessageHelper.validateMessage(message, fileIds).andThen(
                            if (currentChat != null) {
                                // quoted!! holds here: with a current chat, reaching this point
                                // means quoted was non-null at the first check.
                                messageDataSource.replyMessage(quoted!!.id, currentChat.id, text, fileIds, message.payload)
                                        .map<Any> { it }
                            } else {
                                // otherUser!! holds: with no chat, the early return above passed
                                // only because otherUser is set.
                                messageDataSource.createChat(otherUser!!.id, text, fileIds).map<Any> { it }
                            })
                }
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .doAfterTerminate { view.showSending(false) }
                .subscribe({ result ->
                    view.onMessageQueued()
                    // A reply goes onto the global bus, where start's message subscription shows
                    // it if its chainId matches. A newly created chain becomes the current chat,
                    // and its messages are loaded.
                    when (result) {
                        is MessageModel -> globalBus.send(result)
                        is ChatModel -> {
                            onChatLoaded(result)
                            loadMessages()
                        }
                    }
                }, { view.showSendError(it.message) })
    }

    fun forwardMessages(messageIds: List<Long>, chats: List<ChatModel>) {
        // One queued forward per message per chat, chat by chat; for example, 2 messages to 3
        // chats give 6 sends.
        chats.forEach { target -> messageIds.forEach { sender(ForwardFutureMessage(it, target.id)) } }
    }

    /**
     * Shared content (text and local files) goes to each chosen chat as one message.
     */
    fun sendShared(text: String?, filePaths: List<String>, chats: List<ChatModel>) {
        // Nothing is sent when both text and files are empty; text may be null when files are
        // present.
        if (text.isNullOrEmpty() && filePaths.isEmpty()) return
        chats.forEach { sender(TextFutureMessage(it.id, text, filePaths)) }
    }

    fun editMessage(message: MessageModel, text: String) {
        // The edited message from the response is converted and shown here only; unlike replies,
        // it is not sent on the bus.
        subscriptions += RestApi.prepareRequest(messagesService.editMessage(EditMessageBody(message.id, text)))
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ response ->
                    view.onMessageQueued()
                    val edited = response.message
                    fillText(edited)
                    view.onMessageEdited(edited)
                }, { view.showSendError(it.message) })
    }

    fun deleteMessages(messages: List<MessageModel>) {
        // The view drops the ids only after the server accepts the deletion.
        val chatId = chat?.id ?: return
        val ids = messages.map { it.id }
        subscriptions += RestApi.prepareRequest(messagesService.deleteMessages(DeleteMessagesBody(chatId, ids)))
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ view.onMessagesDeleted(ids) }, { view.showSendError(it.message) })
    }

    /**
     * Tells the hub that the user types, at most once in three seconds.
     */
    fun onTyping() {
        val chatId = chat?.id ?: return
        val now = System.currentTimeMillis()
        // With lastTypingSent at 10000 ms, a call at 12000 is dropped (2000 < 3000) and a call at
        // 13000 sends and becomes the new mark.
        if (now - lastTypingSent < 3000) return
        lastTypingSent = now
        globalBus.send(SendTypingModel(chatId))
    }

    fun downloadFile(attachment: Attachment) {
        // An attachment without a URL is ignored without any message to the user.
        val url = attachment.url ?: return
        view.showDownloadStarted()
        // Success needs no view update beyond showDownloadStarted; only failures reach the view.
        subscriptions += downloadFile.execute(DownloadFile.Params(url, attachment.name))
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({}, { view.showSendError(it.message) })
    }

    interface View {
        fun showLoad()
        fun showError(message: String?)
        fun showTitle(title: String?)
        fun onChatUpdated(chat: ChatModel)
        fun showMessages(messages: List<MessageModel>)
        fun addOlderMessages(messages: List<MessageModel>)
        fun onNewMessage(message: MessageModel)
        fun onMessageEdited(message: MessageModel)
        fun onMessagesDeleted(ids: List<Long>)
        fun showTyping(isTyping: Boolean)
        fun showSending(isSending: Boolean)
        fun onMessageQueued()
        fun showSendError(message: String?)
        fun showDownloadStarted()
    }
}
