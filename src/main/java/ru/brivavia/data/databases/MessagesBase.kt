/*
 * Stores the messages of one chat in a Paper book named after chatId, keyed by createdAt and
 * authorId joined with "_". A second book, "dialogs", records every chatId an instance was made
 * for. That record lets the static completeDestroy wipe each chat book without holding the
 * instances. Reads return the last READING_LIMIT keys in key order, wrapped in a MessageList
 * marked "ok".
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.chat.MessageList
import timber.log.Timber

class MessagesBase(val chatId: String) {

    private val book: Book = Paper.book(chatId)
    private val dialogsBook: Book = Paper.book(KEY)

    init {
        // Remember the chat book so completeDestroy can find it
        dialogsBook.write(chatId, chatId)
    }

    // Returns at most READING_LIMIT of the last stored messages
    fun getMessagesResponse(): Single<MessageList> = Single
        .fromCallable {
            val list = MessageList()

            // Only the part before "_" is compared, as text, so two messages with the same
            // createdAt keep their order from allKeys.
            val allKeys = book.allKeys.sortedWith(compareBy { it.split("_")[0] })
            // With 25 stored messages downIndex is 15, so the ten keys from index 15 to 24 are
            // loaded, oldest first.
            val downIndex = if (allKeys.size <= READING_LIMIT) 0 else allKeys.size - READING_LIMIT
            val messages = ArrayList<MessageModel>()

            for (i in downIndex until allKeys.size) {
                val key = allKeys[i]
                messages.add(book.read<MessageModel>(key))
            }

            list.data = messages.toList()
            list.status = "ok"
            list
        }

    fun saveMessagesResponse(messages: MessageList): Completable {
        Timber.i("Saving message response")
        return Completable
            .fromCallable {
                messages.data?.apply {
                    for (i in indices) {
                        saveSingleMessage(this[i])
                    }
                }
            }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    fun saveSingleMessage(model: MessageModel) {
        // A second message from the same author with the same createdAt overwrites the first.
        book.write(model.createdAt + "_" + model.authorId, model)
    }

    fun removeSingleMessage(model: MessageModel) {
        book.delete(model.createdAt + "_" + model.authorId)
    }

    fun saveMessage(model: MessageModel): Completable {
        Timber.i("Saved single message")
        return Completable
            .fromCallable {
                saveSingleMessage(model)
            }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
    }

    fun isMessagesResponseAvailable() = book.allKeys.isNotEmpty()

    companion object {

        const val KEY = "dialogs"
        const val READING_LIMIT = 10

        fun completeDestroy(): Completable = Completable
            .fromCallable {
                for (key in Paper.book(KEY).allKeys) Paper.book(key).destroy()
            }

    }
}
