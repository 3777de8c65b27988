/*
 * Keeps one SignalR hub connection per service instance to the chat server's /hub/chat endpoint.
 * Incoming hub events become model objects posted on the global RxBus, and outgoing typing events
 * on that bus are forwarded to the hub. init builds the connection, registers every handler and
 * the bus subscription, then starts the connection on an IO thread; disconnect stops it and drops
 * the subscription. The connection flags live in the companion object, so all instances share
 * them, and tryToConnect reads them to choose between init, a teardown followed by init, or
 * nothing. Unexpected closes and failed sends reconnect by calling disconnect and then init.
 */
package ru.brivavia.chat.network

import android.annotation.SuppressLint
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import com.microsoft.signalr.HubException
import com.microsoft.signalr.TransportEnum

import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.brivavia.MainApp
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.GetTypingModel
import ru.brivavia.messenger.SendTypingModel
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.MessageReadEvent
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageLocalBody
import ru.brivavia.utils.NotificationUtils
import ru.brivavia.utils.RxBus

import timber.log.Timber

class ConnectionService(val userId: Long, val settings: NetworkSettings, val globalBus: RxBus<Any>, val gson: Gson) {

    /**
     * Hub method names. init registers handlers under them, and it sends typing under SEND_TYPING.
     */
    interface ChatEvents {
        companion object {
            const val ON_USER_DISCONNECTED = "disconnect_user"
            const val ON_NEW_USER_CONNECTED = "connect_user"
            const val ON_NEW_MESSAGE = "send_message"
            const val EDIT_MESSAGE = "mobile_update_message"
            const val ON_CHAT_CREATED = "create_chat"
            const val ON_CONNECTED = "on_connected"
            const val SEND_TYPING = "sendTyping"
            const val ON_TYPING = "typing"
            const val DELETE_MESSAGES = "deleted_messages"
            const val MARK_AS_READ = "marked_as_read"
        }
    }

    companion object {
        private const val STATE_NOT_INITIATED = "Not initiated"
        private const val STATE_CONNECTING = "Connecting"
        const val STATE_DISCONNECTED = "Disconnected"
        private const val STATE_CONNECTED = "Connected"
        /**
         * Set by init and cleared by disconnect; tryToConnect reads it to tell whether init has
         * run since the last disconnect.
         */
        private var isConnected = false

        /**
         * Text of the last known hub state, written by disconnect and changeState and compared
         * case-insensitively in tryToConnect.
         */
        var signalRState: String = STATE_NOT_INITIATED

        /**
         * When isConnected is false this just calls init. When it is true, the connection is
         * rebuilt only if the state reads Connecting or Disconnected; with Connected or Not
         * initiated the current connection is left alone.
         */
        fun tryToConnect(instance: ConnectionService) {
            if (!isConnected) {
                instance.init()
            } else if (STATE_CONNECTING.equals(signalRState, ignoreCase = true) || STATE_DISCONNECTED.equals(signalRState, ignoreCase = true)) {
                instance.disconnect()
                instance.init()
            }
        }

        /**
         * Deferred: nothing is stopped until the returned Completable is subscribed, and the stop
         * runs on the subscribing thread unless the caller adds a scheduler.
         */
        fun disconnect(instance: ConnectionService): Completable {
            return Completable.fromCallable {
                instance.disconnect()
            }
        }
    }

    /**
     * Null until init runs with a non-null apiUrl; each init call replaces it.
     */
    private var connection: HubConnection? = null
    /**
     * Holds the typing-forwarding subscription made in init. disconnect clears it, so repeated
     * init calls do not pile up subscriptions that each send typing events.
     */
    val compositeDisposable = CompositeDisposable()

    private val args: Array<Any?>
        get() {
            val uri = Uri.parse(settings.baseUrl)
            return arrayOf(uri.host + uri.path + "__" + userId)
        }

    /**
     * True from the moment disconnect asks the hub to stop until changeState sees DISCONNECTED or
     * init runs.
     */
    private var isDisconnecting = false

    fun disconnect() {
        if (connection != null) {
            // Set before stop() so that the close this triggers is already marked as requested
            // when onClosed fires.
            isDisconnecting = true
            connection!!.stop()
        }
        signalRState = STATE_DISCONNECTED
        compositeDisposable.clear()
        // Resetting the shared flag makes the next tryToConnect go straight to init.
        isConnected = false
        Timber.d(STATE_DISCONNECTED)
    }

    /**
     * Syncs signalRState with the hub's actual state and is called at the start of most incoming
     * handlers. A null connection, or any state other than DISCONNECTED and CONNECTED, leaves the
     * text unchanged.
     */
    private fun changeState() {
        val state = connection?.connectionState
        when (state) {
            HubConnectionState.DISCONNECTED -> {
                signalRState = STATE_DISCONNECTED
                isDisconnecting = false
            }

            HubConnectionState.CONNECTED -> {
                signalRState = STATE_CONNECTED
            }

            else -> Unit
        }
    }

    @SuppressLint("CheckResult")
    fun init() {
        // Both flags are set before the apiUrl check, so with a null apiUrl isConnected is true
        // but no connection is built.
        isConnected = true
        isDisconnecting = false
        if (settings.apiUrl != null) {
            try {
                val signalRUrl: String = "https://" + Uri.parse(settings.apiUrl).host + "/hub/chat"
                // Sent as the Authorization header, with the word OAuth before the token.
                val requestToken: String = "OAuth " + settings.authToken
                Timber.i(signalRUrl)
                Timber.i("I am connecting")
                connection = HubConnectionBuilder.create(signalRUrl).withTransport(TransportEnum.ALL)
                    .withHeader("Authorization", requestToken).build()
                // disconnect() resets isConnected first, so tryToConnect then runs init and builds
                // a fresh connection with new handlers. A close that disconnect() asked for stays closed.
                connection?.onClosed { e ->
                    Timber.e(e)
                    if (isDisconnecting) return@onClosed
                    disconnect()
                    tryToConnect(this)
                }

                // Each JSON handler below turns the payload back into a string and parses it into
                // its model before posting it on globalBus. A parse failure prints the stack trace
                // and drops only that event.
                connection?.on(ChatEvents.ON_CHAT_CREATED, { chatModel: JsonElement ->
                    Timber.i("Chat is created")
                    changeState()
                    try {
                        val jsonString = chatModel.toString()
                        val model = gson.fromJson<ChatModel>(jsonString, ChatModel::class.java)
                        globalBus.send(model)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, JsonElement::class.java)

                connection?.on(ChatEvents.ON_NEW_USER_CONNECTED, { userIdOptions: Any ->
                    Timber.i("New user is connected")
                    changeState()
                    // The handler expects the user id as a Double, so a payload of 42.0 becomes
                    // 42; an id of 0 is ignored.
                    val id = (userIdOptions as Double).toLong()
                    Timber.i("Id is $id")
                    if (id != 0L) {
                        OnlineUsersHolder.userNowOnline(id)
                    }
                }, Any::class.java)

                connection?.on(ChatEvents.DELETE_MESSAGES, { messageModel: JsonElement ->
                    Timber.i("I obtained new message: $messageModel")
                    changeState()
                    try {
                        val jsonString = messageModel.toString()
                        val model: DeleteMessagesBody = gson.fromJson<DeleteMessagesBody>(jsonString, DeleteMessagesBody::class.java)
                        globalBus.send(model)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, JsonElement::class.java)

                connection?.on(ChatEvents.ON_USER_DISCONNECTED, { userIdOptions: Any ->
                    Timber.i("New user is disconnected")
                    changeState()
                    // Same id handling as for connected users, but the user is marked offline.
                    val id = (userIdOptions as Double).toLong()
                    Timber.i("Id is $id")
                    if (id != 0L) {
                        OnlineUsersHolder.userNowOffline(id)
                    }
                }, Any::class.java)

                connection?.on(ChatEvents.ON_NEW_MESSAGE, { messageModel: JsonElement ->
                    Timber.i("I obtained new message: $messageModel")
                    changeState()
                    try {
                        val jsonString = messageModel.toString()
                        val model = gson.fromJson<MessageModel>(jsonString, MessageModel::class.java)
                        globalBus.send(model)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, JsonElement::class.java)

                connection?.on(ChatEvents.EDIT_MESSAGE, { messageModel: JsonElement ->
                    Timber.i("I obtained new edited message: $messageModel")
                    changeState()
                    try {
                        val jsonString = messageModel.toString()
                        val model = gson.fromJson<MessageModel>(jsonString, MessageModel::class.java)
                        // Wrapped so subscribers can tell an edit from a new message, which is
                        // posted as a bare MessageModel.
                        val body = EditMessageLocalBody(model)
                        globalBus.send(body)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, JsonElement::class.java)

                connection?.on(ChatEvents.MARK_AS_READ, { messageReadEvent: JsonElement ->
                    Timber.i("Marked as read")
                    changeState()
                    try {
                        val jsonString = messageReadEvent.toString()
                        val readEvent = gson.fromJson<MessageReadEvent>(jsonString, MessageReadEvent::class.java)
                        Timber.i("I am in service, messageReadEvent arrived, $readEvent")
                        // Notifications for the chain are removed only when this service's own
                        // user did the reading; the event is posted on the bus either way.
                        if (userId == readEvent.userId) {
                            NotificationUtils.deleteNotifications(MainApp.instance, readEvent.chainId)
                        }
                        globalBus.send(readEvent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, JsonElement::class.java)

                // Unlike the other handlers, this one skips changeState and parses with
                // GetTypingModel.fromString instead of Gson.
                connection?.on(ChatEvents.ON_TYPING, { typingModel: JsonElement ->
                    Timber.i("Typing somewhere")
                    try {
                        val jsonString = typingModel.toString()
                        Timber.i(jsonString)
                        val model = GetTypingModel.fromString(jsonString)
                        globalBus.send(model)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, JsonElement::class.java)

                // Outgoing direction: each SendTypingModel put on the bus is sent to the hub under
                // SEND_TYPING.
                val disposable: Disposable =
                    globalBus.observeEvents(SendTypingModel::class.java).subscribe { o: Any ->
                        val model = o as SendTypingModel
                        try {
                            connection?.send(ChatEvents.SEND_TYPING, model)
                        } catch (e: Exception) {
                            Timber.e(e)
                            // A failed send rebuilds the connection. disconnect first clears
                            // compositeDisposable, which disposes this very subscription before
                            // init creates a new one.
                            disconnect()
                            init()
                        }
                    }
                compositeDisposable.add(disposable)
                connectSignalr()
            } catch (e: HubException) {
                Timber.e(e)
                disconnect()
                init()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun connectSignalr() {
        fun call(): Boolean {
            return try {
                Timber.i("Started connecting")
                connection?.apply {
                    start()
                    Timber.i("Started connection")
                }
                true
            } catch (e: Exception) {
                Timber.e(e)
                false
            }
        }

        Completable
            .fromCallable { call() }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe()
    }
}
