/*
 * Wraps the messages service for sending, forwarding, quoting and sticker messages, fetching
 * sticker sets and unread chats, and creating chats. Each method builds a request body, passes the
 * service's Single through RestApi.prepareRequest, and maps the response wrapper to the one field
 * the caller needs. Message calls yield the message field, chat creation yields the chat field,
 * and the list calls yield stickerSets or data.
 */
package ru.brivavia.data.message

import io.reactivex.Single
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.StickerSet
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.chat.CreateChatBody
import ru.brivavia.network.requests.chat.CreateChatWithStickerBody
import ru.brivavia.network.requests.chat.ForwardMessageBody
import ru.brivavia.network.requests.chat.QuoteMessageBody
import ru.brivavia.network.requests.chat.SendMessageBody
import ru.brivavia.network.requests.chat.SendStickerBody
import java.util.UUID

class MessageRepository : MessageDataSource {
    /**
     * Created once per repository and shared by all calls.
     */
    private val messageService = RestApi.createService(MessagesService::class.java)

    override fun sendMessage(
        chatId: Long,
        message: String,
        fileIds: List<String>,
        payload: String?
    ): Single<MessageModel> {
        // payload is nullable in the signature but unwrapped with !!. A null payload throws
        // NullPointerException while the body is built, before any request is made. The same holds
        // in forwardMessage, replyMessage and sendSticker.
        return RestApi.prepareRequest(
            messageService.sendMessage(
                SendMessageBody(chatId, message, fileIds, payload!!)
            )
        ).map { it.message }
    }

    override fun forwardMessage(
        messageId: Long,
        chainId: Long,
        payload: String?
    ): Single<MessageModel> {
        return RestApi.prepareRequest(
            messageService.forwardMessage(
                ForwardMessageBody(messageId, chainId, payload!!)
            )
        ).map { it.message }
    }

    override fun replyMessage(
        quoteMessageId: Long,
        chainId: Long,
        message: String,
        fileIds: List<String>,
        payload: String?
    ): Single<MessageModel> {
        val bodyJson = QuoteMessageBody(quoteMessageId, chainId, message, payload!!)
        // fileIds are passed to quoteMessage as a separate argument rather than inside the body,
        // unlike sendMessage, where they are part of SendMessageBody.
        return RestApi.prepareRequest(messageService.quoteMessage(bodyJson, fileIds)).map {
            it.message
        }
    }

    override fun sendSticker(
        stickerId: Long,
        chatId: Long,
        payload: String?
    ): Single<MessageModel> {
        return RestApi.prepareRequest(
            messageService.sendSticker(
                SendStickerBody(stickerId, chatId, payload!!)
            )
        ).map { it.message }
    }

    override fun getStickerSets(): Single<List<StickerSet>> {
        return RestApi.prepareRequest(
            messageService.getStickerSets()
        ).map { it.stickerSets }
    }

    /**
     * Each call puts a fresh random UUID string in the body, so two calls with the same arguments
     * send different values. message comes before userId in the CreateChatBody arguments.
     */
    override fun createChat(
        userId: Long,
        message: String,
        fileIds: List<String>
    ): Single<ChatModel> = RestApi.prepareRequest(
        messageService.createChat(
            CreateChatBody(
                message,
                userId,
                fileIds,
                UUID.randomUUID().toString()
            )
        )
    ).map { it.chat }!!

    /**
     * Like createChat, each call generates a new UUID string for the body.
     */
    override fun createChatWithStickerSend(userId: Long, stickerId: Long): Single<ChatModel> =
        RestApi.prepareRequest(
            messageService.createChatWithStickerSend(
                CreateChatWithStickerBody(
                    userId,
                    stickerId,
                    UUID.randomUUID().toString()
                )
            )
        ).map { it.chat }!!

    /**
     * Yields the list of Long values from the response's data field.
     */
    override fun getUnreadChats(): Single<List<Long>> =
        RestApi.prepareRequest(
            messageService.getUnreadChats()
        ).map { it.data }!!

}
