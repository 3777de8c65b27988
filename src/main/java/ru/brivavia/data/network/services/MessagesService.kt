/*
 * Declares the Retrofit endpoints for chats, their messages, stickers, participants, admins and
 * avatars; in most paths a chat is addressed as a chain by id. Retrofit builds the implementation
 * at runtime. Each method returns an RxJava Single that sends one HTTP request when subscribed and
 * then emits the parsed response or an error. Every method carries the same static
 * CUSTOM_TOKEN_KEY header, so a change to that header has to be repeated on each one. Fixed paths
 * are resolved against the base URL of the Retrofit instance that creates this service. getChats
 * and getMessages instead take their whole target from the caller.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import ru.brivavia.network.requests.chat.AddChainAdminBody
import ru.brivavia.network.requests.chat.AddParticipantBody
import ru.brivavia.network.requests.chat.CreateChatBody
import ru.brivavia.network.requests.chat.CreateChatWithStickerBody
import ru.brivavia.network.requests.chat.CreateGroupChatBody
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageBody
import ru.brivavia.network.requests.chat.EditableChatBody
import ru.brivavia.network.requests.chat.ForwardMessageBody
import ru.brivavia.network.requests.chat.QuoteMessageBody
import ru.brivavia.network.requests.chat.RemoveFromChainAdminsBody
import ru.brivavia.network.requests.chat.RemoveParticipantBody
import ru.brivavia.network.requests.chat.RenameChatBody
import ru.brivavia.network.requests.chat.SendMessageBody
import ru.brivavia.network.requests.chat.SendStickerBody
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.chat.ChatAvatarResponse
import ru.brivavia.network.response.chat.ChatList
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.network.response.chat.MessageList
import ru.brivavia.network.response.chat.MessageResponse
import ru.brivavia.network.response.chat.StickerSetsResponse
import ru.brivavia.network.response.chat.StickersResponse
import ru.brivavia.network.response.chat.UnreadChatsResponse

interface MessagesService {

    @GET("api/privatemessages/get_sticker_sets")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getStickerSets(): Single<StickerSetsResponse>
    
    /**
     * setId fills the {id} path segment, and Retrofit percent-encodes it as a single segment.
     */
    @GET("api/privatemessages/get_sticker_set_by_id/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getStickers(@Path("id") setId: String?): Single<StickersResponse>

    @GET("api/privatemessages/active")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getActiveChats(): Single<ChatList>

    @GET("api/privatemessages/chain/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMessagesForChat(@Path("chainId") chainId: Long): Single<MessageList>

    /**
     * Shares its path template with getChatByUserId below: this variant parses the reply as
     * ChatResponse, the other as ChatList.
     */
    @GET("api/privatemessages/chain_by_user_id/{userId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getChatByUser(@Path("userId") id: Long): Single<ChatResponse>

    @GET("api/privatemessages/chain_by_id/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getChat(@Path("chainId") id: Long): Single<ChatResponse>

    @POST("api/privatemessages/create_private")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createChat(@Body createChatBody: CreateChatBody): Single<ChatResponse>

    /**
     * Unlike sendSticker, which posts to a known chain and gets a MessageResponse, this call's
     * reply is parsed as a ChatResponse.
     */
    @POST("api/privatemessages/send_sticker_to_contact")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createChatWithStickerSend(@Body createChatWithStickerBody: CreateChatWithStickerBody): Single<ChatResponse>

    /**
     * Sent as a DELETE with no body; the chat id travels only in the path.
     */
    @DELETE("api/privatemessages/delete/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deleteChain(@Path("chainId") chatId: Long): Single<BaseResponse>

    @POST("api/privatemessages/exit/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun leaveGroup(@Path("chainId") chatId: Long): Single<BaseResponse>

    /**
     * Each element of the list becomes its own ids query parameter, so [3, 7] gives ?ids=3&ids=7,
     * and an empty list adds no parameter at all.
     */
    @POST("api/privatemessages/markasread")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun markMessageAsRead(@Query("ids") userIds: MutableList<Long>): Single<BaseResponse>

    @POST("api/privatemessages/reply")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun sendMessage(@Body sendMessageBody: SendMessageBody): Single<MessageResponse>

    @POST("api/privatemessages/forward_to_chain")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun forwardMessage(@Body forwardMessageBody: ForwardMessageBody): Single<MessageResponse>

    /**
     * The quote travels as the JSON body, while fileIds go into the URL as repeated file_ids
     * parameters, so [a, b] gives ?file_ids=a&file_ids=b.
     */
    @POST("api/privatemessages/quote")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun quoteMessage(@Body body: QuoteMessageBody, @Query("file_ids") fileIds: List<String>): Single<MessageResponse>

    @Multipart
    @POST("api/privatemessages/upload_chain_avatar")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun uploadChatAvatar(
        @Part image: MultipartBody.Part?,
        @Part("chain_id") chainId: Long
    ): Single<ChatAvatarResponse>

    @POST("api/privatemessages/send_sticker_to_chain")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun sendSticker(@Body sendStickerBody: SendStickerBody): Single<MessageResponse>

    @POST("api/privatemessages/rename_chain")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun renameChat(@Body renameChatBody: RenameChatBody): Single<BaseResponse>

    @POST
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getChats(@Url url: String): Single<ChatList>

    @PUT("api/privatemessages/messages")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun editMessage(@Body body: EditMessageBody): Single<MessageResponse>

    /**
     * Takes its target the same way as getChats, but as a GET whose reply is parsed into a
     * MessageList.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMessages(@Url url: String): Single<MessageList>

    @HTTP(method = "DELETE", path = "api/privatemessages/messages/", hasBody = true)
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deleteMessages(@Body deleteMessages: DeleteMessagesBody): Single<BaseResponse>

    @POST("api/privatemessages/remove_participant")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removeParticipant(@Body removeParticipantBody: RemoveParticipantBody): Single<MessageResponse>

    @POST("api/privatemessages/add_participant")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addParticipant(@Body addParticipantBody: AddParticipantBody): Single<MessageResponse>

    @POST("api/privatemessages/add_to_chain_admins")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addToChainAdmins(@Body addChainAdminBody: AddChainAdminBody): Single<BaseResponse>

    @HTTP(method = "DELETE", path = "api/privatemessages/remove_from_chain_admins", hasBody = true)
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removeFromChainAdmins(@Body removeFromChainAdminsBody: RemoveFromChainAdminsBody): Single<BaseResponse>

    /**
     * The {chainId} placeholder is filled with userId, so for the same number this requests the
     * same URL as getChatByUser, only parsed as ChatList.
     */
    @GET("api/privatemessages/chain_by_user_id/{chainId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getChatByUserId(@Path("chainId") userId: Long): Single<ChatList>

    @POST("api/privatemessages/create_group")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun createGroupChat(@Body body: CreateGroupChatBody): Single<ChatResponse>

    /**
     * The only path in this interface under api/v1/chains rather than api/privatemessages; the
     * editable flag travels in the PUT body.
     */
    @PUT("api/v1/chains/settings/editable")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun setChatEditable(@Body body: EditableChatBody): Single<BaseResponse>

    @GET("api/privatemessages/unread")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getUnreadChats(): Single<UnreadChatsResponse>
}
