/*
 * Contract for sending one kind of FutureMessage, emitting the sent MessageModel through a Single.
 */
package ru.brivavia.chat.chats.single.future

import io.reactivex.Single
import ru.brivavia.chat.chats.single.future.message.FutureMessage
import ru.brivavia.messenger.message.MessageModel

interface SendMessageStrategy<T : FutureMessage> {

    fun execute(futureMessage: T): Single<MessageModel>
}
