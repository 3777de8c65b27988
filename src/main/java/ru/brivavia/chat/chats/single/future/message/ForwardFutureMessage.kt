package ru.brivavia.chat.chats.single.future.message

/**
 * Forwards the message messageId into chatId.
 */
class ForwardFutureMessage(
    val messageId: Long,
    chatId: Long
) : FutureMessage(chatId)
