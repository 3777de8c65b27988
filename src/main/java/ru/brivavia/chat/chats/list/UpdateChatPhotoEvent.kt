package ru.brivavia.chat.chats.list

/**
 * Put on the global bus when the photo of chat chatId changes, so lists showing it redraw it.
 */
class UpdateChatPhotoEvent(val chatId: Long, val photo: String)
