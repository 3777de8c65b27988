/*
 * Forwards a pending message by passing its message id, target chat id and payload to the data
 * source, logging the id first.
 */
package ru.brivavia.chat.chats.single.future

import io.reactivex.Single
import ru.brivavia.chat.chats.single.future.message.ForwardFutureMessage
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.message.MessageModel
import timber.log.Timber

class SendForwardMessage(
    private val messageDataSource: MessageDataSource
) : SendMessageStrategy<ForwardFutureMessage> {

    override fun execute(futureMessage: ForwardFutureMessage): Single<MessageModel> {
        Timber.i("Message id in execute: ${futureMessage.messageId}")
        // The data source's Single is returned as is, so its result and any error reach the caller
        // unchanged.
        return messageDataSource.forwardMessage(futureMessage.messageId, futureMessage.chatId, futureMessage.payload)
    }
}
