/*
 * Caches the chat list in the Paper book named "chats", under a key of the same name. Saving
 * writes only the data list and skips a null one. Loading wraps the stored list in a fresh
 * ChatList marked "ok".
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.network.response.chat.ChatList
import timber.log.Timber

class ChatsBase {

    private val book: Book = Paper.book(KEY)

    fun getChatsResponse(): Single<ChatList> {
        Timber.i("Loading chats from cache")
        // There is no subscribeOn here, so the disk read runs on whatever thread subscribes.
        return Single
            .fromCallable {
                val chatList = ChatList()
                chatList.data = book.read(KEY)
                chatList.status = "ok"
                chatList
            }
    }

    fun saveChatsResponse(chats: ChatList): Completable {
        Timber.i("Saving chats response")
        return Completable
            .fromCallable {
                chats.data?.let { book.write(KEY, it) }
            }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    fun areChatsAvailable() = book.allKeys.isNotEmpty()

    companion object {

        private const val KEY = "chats"

        fun completeDestroy(): Completable = Completable.fromCallable { Paper.book(KEY).destroy() }

    }
}
