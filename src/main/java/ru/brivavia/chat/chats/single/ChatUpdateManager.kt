package ru.brivavia.chat.chats.single

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.network.response.chat.ChatResponse

/**
 * Tells the screens open on one chain (chat, settings, participants, rename) that it changed:
 * after one of them renames it or changes its participants or admins, updateChat loads the chain
 * again and hands it to every listener of that chain id.
 */
class ChatUpdateManager {

    interface Listener {

        /**
         * needOnlyParticipantsUpdate: only the users or admins changed, the title and photo did not.
         */
        fun onNext(result: ChatResponse?, needOnlyParticipantsUpdate: Boolean)

        fun onError(error: ServerError)
    }

    private val messagesService = RestApi.createService(MessagesService::class.java)
    private val listeners = HashMap<Long, MutableList<Listener>>()
    private val subscriptions = CompositeDisposable()

    @Synchronized
    fun addListener(chatId: Long, listener: Listener) {
        listeners.getOrPut(chatId) { ArrayList() }.add(listener)
    }

    @Synchronized
    fun removeListener(chatId: Long, listener: Listener) {
        listeners[chatId]?.remove(listener)
    }

    @Synchronized
    private fun listenersOf(chatId: Long): List<Listener> = listeners[chatId]?.toList() ?: emptyList()

    /**
     * Loads the chain from the server; its listeners get it on the main thread. An error that is
     * not the server's own becomes a ServerError with the error's message.
     */
    fun updateChat(chatId: Long, needOnlyParticipantsUpdate: Boolean = false) {
        subscriptions.add(RestApi.prepareRequest(messagesService.getChat(chatId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    listenersOf(chatId).forEach { it.onNext(result, needOnlyParticipantsUpdate) }
                }, { error ->
                    val serverError = error as? ServerError ?: ServerError(error.javaClass.simpleName, error.message ?: "")
                    listenersOf(chatId).forEach { it.onError(serverError) }
                }))
    }

    fun clear() {
        subscriptions.clear()
    }
}
