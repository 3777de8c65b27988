package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.messenger.message.MessageModel

/**
 * Sending into chains. payload is the client's id of a message (a UUID), which the server sends
 * back with it.
 */
interface MessageDataSource {

    fun sendMessage(chatId: Long, message: String, fileIds: List<String>, payload: String?): Single<MessageModel>

    fun forwardMessage(messageId: Long, chainId: Long, payload: String?): Single<MessageModel>

    fun replyMessage(quoteMessageId: Long, chainId: Long, message: String, fileIds: List<String>, payload: String?): Single<MessageModel>

    fun sendSticker(stickerId: Long, chatId: Long, payload: String?): Single<MessageModel>

    fun getStickerSets(): Single<List<StickerSet>>

    /**
     * Opens a chain with userId by its first message.
     */
    fun createChat(userId: Long, message: String, fileIds: List<String>): Single<ChatModel>

    fun createChatWithStickerSend(userId: Long, stickerId: Long): Single<ChatModel>

    /**
     * Ids of the chains that have unread messages.
     */
    fun getUnreadChats(): Single<List<Long>>
}
