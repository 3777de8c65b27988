package ru.brivavia.chat.chats.single.future.message

/**
 * A message with neither text nor files.
 */
class InvalidFutureMessage : Throwable()
