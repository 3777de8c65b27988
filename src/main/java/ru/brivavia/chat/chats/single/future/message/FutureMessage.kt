package ru.brivavia.chat.chats.single.future.message

import java.util.UUID

/**
 * A message waiting to be sent into chatId. payload is its client id, which the server sends back
 * with the message made of it.
 */
abstract class FutureMessage(
    val chatId: Long,
    val payload: String = UUID.randomUUID().toString()
)
