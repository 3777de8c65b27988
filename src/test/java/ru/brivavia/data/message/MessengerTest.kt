/*
 * Exercises the chat end to end with two users, anna and boris, against the BackendStandIn server.
 * Each step acts as one user by putting that user's token into the shared NetworkSettings through
 * asUser, then calls MessageRepository or a MessagesService made by RestApi. The test then reads
 * what the other user's SignalR connection received. Hub wraps one connection per user: its
 * handlers queue every listed event, and next takes events off that queue until it finds the
 * wanted name. initRestApi must run before any REST call, and closeHubs stops every connection a
 * test opened.
 */
package ru.brivavia.data.message

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.TransportEnum
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import ru.brivavia.data.network.ChangeableBaseUrlInterceptor
import ru.brivavia.data.network.ForceCacheInterceptor
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.ObsoleteTokenInterceptor
import ru.brivavia.data.network.OkHttpClientProvider
import ru.brivavia.data.network.PolicyAcceptedInterceptor
import ru.brivavia.data.network.RequestTokenInterceptor
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.SslCertificateInterceptor
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.GetTypingModel
import ru.brivavia.messenger.SendTypingModel
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.MessageReadEvent
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageBody
import ru.brivavia.network.requests.chat.EditableChatBody
import ru.brivavia.testing.BackendTestRunner
import ru.kingdom.standin.BackendStandIn

/**
 * The chat: messages sent through the app's MessageRepository and MessagesService against the
 * backend stand-in, and what other users' hub connections, made with the SignalR client as
 * ConnectionService makes them (at the stand-in's own port), receive.
 */
@RunWith(BackendTestRunner::class)
class MessengerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so the users and tokens below are added to the
     * store again for every test, while startOnce is called each time for the server.
     */
    private val server = BackendStandIn.startOnce()
    private val settings = NetworkSettings(app)
    private val gson = Gson()
    private val hubs = mutableListOf<HubConnection>()

    /**
     * The first and last names set here are what the chat title is checked against when anna
     * creates a chat with boris.
     */
    private val anna = server.store.addUser(null).apply { firstName = "Анна"; lastName = "Петрова"; policyAccepted = true }
    private val boris = server.store.addUser(null).apply { firstName = "Борис"; lastName = "Иванов"; policyAccepted = true }
    /**
     * Tokens come straight from the server's store, so no login request is made; asUser copies
     * them into settings before each call.
     */
    private val annaToken = server.store.issueToken(anna).value
    private val borisToken = server.store.issueToken(boris).value

    @Before
    fun initRestApi() {
        // apiUrl is also the root of the hub address in Hub, so REST calls and hub connections
        // reach the same server.
        settings.baseUrl = server.baseUrl
        settings.apiUrl = server.apiUrl
        // The callbacks given to ObsoleteTokenInterceptor, PolicyAcceptedInterceptor and
        // ForceCacheInterceptor are empty, so rejected tokens or policy answers cause no side
        // effect here, and the 403 checks below see plain HttpException errors.
        RestApi.init(app, settings, RequestTokenInterceptor(settings), ObsoleteTokenInterceptor {},
            ChangeableBaseUrlInterceptor(settings), PolicyAcceptedInterceptor {}, OkHttpClientProvider(),
            HttpLoggingInterceptor(), ForceCacheInterceptor(app) {}, SslCertificateInterceptor())
    }

    @After
    fun closeHubs() = hubs.forEach { it.stop().blockingAwait(5, TimeUnit.SECONDS) }

    /** A hub connection of the token's user, with the handlers and header ConnectionService gives it. */
    private inner class Hub(token: String) {
        /**
         * Holds every received event in arrival order, tagged with its name; the queue is
         * unbounded, so the SignalR handler thread never waits on add.
         */
        val events = LinkedBlockingQueue<Pair<String, JsonElement>>()
        /**
         * The Authorization header carries the token as "OAuth <token>", which makes the
         * connection belong to that token's user; TransportEnum.ALL leaves the transport choice to
         * the client.
         */
        val connection: HubConnection = HubConnectionBuilder.create(server.apiUrl + "hub/chat")
            .withTransport(TransportEnum.ALL).withHeader("Authorization", "OAuth $token").build()

        init {
            for (event in listOf(ChatEvents.ON_NEW_MESSAGE, ChatEvents.EDIT_MESSAGE, ChatEvents.ON_CHAT_CREATED,
                    ChatEvents.DELETE_MESSAGES, ChatEvents.MARK_AS_READ, ChatEvents.ON_TYPING)) {
                // Payloads are kept as raw JsonElement and only turned into a model when next is
                // asked for a type.
                connection.on(event, { json: JsonElement -> events.add(event to json) }, JsonElement::class.java)
            }
            // Only events sent after start reaches the queue, so each Hub has to be created before
            // the action whose event it should see. In the unread test, annaHub is opened after
            // the messages are sent and so gets no send_message events.
            connection.start().blockingAwait(10, TimeUnit.SECONDS)
            hubs += connection
        }

        /**
         * Events with other names are taken off the queue and dropped, so a later call cannot find
         * them. When a test needs two events, it must ask for them in the order they arrive, as it
         * does with create_chat and then the chat's opening send_message.
         */
        fun <T> next(event: String, type: Class<T>): T {
            while (true) {
                // Each poll waits up to 10 s on its own, so the total wait can be longer while
                // unrelated events keep arriving; if nothing arrives, the AssertionError names the
                // awaited event.
                val (name, json) = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $event within 10 s")
                if (name == event) return gson.fromJson(json, type)
            }
        }
    }

    /**
     * The token stays in settings after the call, and RequestTokenInterceptor reads it for every
     * request, so any call made outside asUser acts as the last user set.
     */
    private fun <T> asUser(token: String, call: () -> T): T {
        settings.authToken = token
        return call()
    }

    /** The hub's events and method, as ConnectionService.ChatEvents names them. */
    private object ChatEvents {
        const val ON_NEW_MESSAGE = "send_message"
        const val EDIT_MESSAGE = "mobile_update_message"
        const val ON_CHAT_CREATED = "create_chat"
        /**
         * The only name that is invoked with connection.send rather than listened for.
         */
        const val SEND_TYPING = "sendTyping"
        const val ON_TYPING = "typing"
        const val DELETE_MESSAGES = "deleted_messages"
        const val MARK_AS_READ = "marked_as_read"
    }

    private val repository get() = MessageRepository()
    private val service get() = RestApi.createService(MessagesService::class.java)

    @Test
    fun aMessageReachesTheOtherUsersHubAndTypingIsRelayed() {
        val borisHub = Hub(borisToken)
        // createChat with a first message "Привет" makes two events for boris, create_chat
        // followed by send_message, and they are read in that order below.
        val chat = asUser(annaToken) { repository.createChat(boris.id, "Привет", emptyList()).blockingGet() }
        // The creator sees the chat titled with the other member's first and last name.
        assertEquals("Борис Иванов", chat.title)
        assertEquals(chat.id, borisHub.next(ChatEvents.ON_CHAT_CREATED, ru.brivavia.messenger.ChatModel::class.java).id)
        assertEquals("Привет", borisHub.next(ChatEvents.ON_NEW_MESSAGE, MessageModel::class.java).message)

        // A random payload tags this message, so its arrival on boris's hub can be matched to this
        // send.
        val payload = UUID.randomUUID().toString()
        val sent = asUser(annaToken) { repository.sendMessage(chat.id, "Как дела?", emptyList(), payload).blockingGet() }
        val received = borisHub.next(ChatEvents.ON_NEW_MESSAGE, MessageModel::class.java)
        // Putting id, text, author and payload into one list compare shows every mismatched field
        // in a single failure message.
        assertEquals(listOf(sent.id, "Как дела?", anna.id, payload), listOf(received.id, received.message, received.authorId, received.payload))

        // anna's hub opens only now, so its queue holds nothing from the chat's creation; the
        // typing signal boris sends must reach it carrying the chat id and boris's id.
        val annaHub = Hub(annaToken)
        borisHub.connection.send(ChatEvents.SEND_TYPING, SendTypingModel(chat.id))
        val typing = annaHub.next(ChatEvents.ON_TYPING, GetTypingModel::class.java)
        assertEquals(listOf(chat.id, boris.id), listOf(typing.chainId, typing.userId))
    }

    @Test
    fun unreadChainsCountUntilTheReaderMarksThemAndTheAuthorLearnsOfIt() {
        // anna writes both messages, "Один" when the chat is created and "Два" after, so boris has
        // two unread messages in one chat.
        val chat = asUser(annaToken) { repository.createChat(boris.id, "Один", emptyList()).blockingGet() }
        val second = asUser(annaToken) { repository.sendMessage(chat.id, "Два", emptyList(), "p2").blockingGet() }
        // The author has no unread chats, while the receiver has this chat listed as unread.
        assertEquals(emptyList<Long>(), asUser(annaToken) { repository.getUnreadChats().blockingGet() })
        assertEquals(listOf(chat.id), asUser(borisToken) { repository.getUnreadChats().blockingGet() })

        val annaHub = Hub(annaToken)
        // Success paths go through RestApi.prepareRequest, while failure checks call the service
        // directly and expect HttpException. The test treats the last element of the message list
        // as the chat's first message.
        val first = asUser(borisToken) { RestApi.prepareRequest(service.getMessagesForChat(chat.id)).blockingGet() }.data!!.last()
        asUser(borisToken) { RestApi.prepareRequest(service.markMessageAsRead(mutableListOf(first.id))).blockingGet() }
        // With only one of the two messages marked, the chat still counts as unread.
        assertEquals(listOf(chat.id), asUser(borisToken) { repository.getUnreadChats().blockingGet() })
        // The second mark repeats first.id alongside second.id; the chat then drops out of the
        // unread list.
        asUser(borisToken) { RestApi.prepareRequest(service.markMessageAsRead(mutableListOf(first.id, second.id))).blockingGet() }
        assertEquals(emptyList<Long>(), asUser(borisToken) { repository.getUnreadChats().blockingGet() })

        // anna's hub gets one mark_as_read event per marking call, with the reader, the messages
        // and the chat; the first lists only first.id.
        val read = annaHub.next(ChatEvents.MARK_AS_READ, MessageReadEvent::class.java)
        assertEquals(listOf(boris.id, listOf(first.id), chat.id), listOf(read.userId, read.messageIds, read.chainId))
        // a message is marked once: the second mark tells only of the one not read before
        assertEquals(listOf(second.id), annaHub.next(ChatEvents.MARK_AS_READ, MessageReadEvent::class.java).messageIds)
    }

    @Test
    fun onlyAuthorsEditInAnEditableChainAndDeleteTheirOwnMessages() {
        val chat = asUser(annaToken) { repository.createChat(boris.id, "Черновик", emptyList()).blockingGet() }
        val message = asUser(annaToken) { repository.sendMessage(chat.id, "Опечткаа", emptyList(), "p").blockingGet() }
        val borisHub = Hub(borisToken)

        // Before the chat is made editable, even the message's author gets 403 when editing.
        assertEquals(403, assertThrows(HttpException::class.java) {
            asUser(annaToken) { service.editMessage(EditMessageBody(message.id, "Опечатка")).blockingGet() }
        }.code())
        // Only after setChatEditable(true) does the author's edit go through.
        asUser(annaToken) { RestApi.prepareRequest(service.setChatEditable(EditableChatBody(true, chat.id))).blockingGet() }
        // In an editable chat, a user who did not write the message still gets 403.
        assertEquals(403, assertThrows(HttpException::class.java) {
            asUser(borisToken) { service.editMessage(EditMessageBody(message.id, "Чужая правка")).blockingGet() }
        }.code())
        asUser(annaToken) { RestApi.prepareRequest(service.editMessage(EditMessageBody(message.id, "Опечатка"))).blockingGet() }
        // The edit reaches boris's hub as a mobile_update_message event carrying the new text.
        assertEquals("Опечатка", borisHub.next(ChatEvents.EDIT_MESSAGE, MessageModel::class.java).message)

        // boris cannot delete a message written by anna.
        assertEquals(403, assertThrows(HttpException::class.java) {
            asUser(borisToken) { service.deleteMessages(DeleteMessagesBody(chat.id, listOf(message.id))).blockingGet() }
        }.code())
        asUser(annaToken) { RestApi.prepareRequest(service.deleteMessages(DeleteMessagesBody(chat.id, listOf(message.id)))).blockingGet() }
        // The deleted_messages payload has the same shape as the delete request, so it is read as
        // DeleteMessagesBody.
        val deleted = borisHub.next(ChatEvents.DELETE_MESSAGES, DeleteMessagesBody::class.java)
        assertEquals(listOf(message.id), deleted.messageIds)
        // After the delete, the other member's message list no longer has the message either.
        val left = asUser(borisToken) { RestApi.prepareRequest(service.getMessagesForChat(chat.id)).blockingGet() }.data!!
        assertTrue(left.none { it.id == message.id })
    }
}
