// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. The chat hub at <api_url>hub/chat: ASP.NET Core SignalR's JSON hub protocol, as
// the SignalR client of the app's ConnectionService speaks it. POST hub/chat/negotiate gives a
// connection id and the WebSockets transport; the WebSocket at hub/chat?id=<id> then carries the
// handshake and records ending in 0x1E: pings (type 6), invocations (type 1) both ways,
// completions (type 3) and close (type 7). The user is the one of the negotiate request's token
// (Authorization: OAuth/Bearer <token>, or access_token in the query).
package ru.kingdom.standin

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.websocket.api.Callback
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.ServerWebSocketContainer

class ChatHub(private val store: Store, private val log: (String) -> Unit) {

    /** One client's connection; it speaks once its handshake is done. */
    inner class Connection(val id: String, val userId: Long) : Session.Listener.AutoDemanding {
        private var session: Session? = null
        private val received = StringBuilder()
        @Volatile
        var isReady = false
            private set

        override fun onWebSocketOpen(session: Session) {
            this.session = session
        }

        override fun onWebSocketText(message: String) {
            received.append(message)
            while (true) {
                val end = received.indexOf(RECORD_SEPARATOR)
                if (end < 0) break
                val record = received.substring(0, end)
                received.delete(0, end + 1)
                receive(Json.parse(record).asJsonObject)
            }
        }

        override fun onWebSocketClose(statusCode: Int, reason: String?) = closed(this)

        override fun onWebSocketError(cause: Throwable) {
            log("hub: connection $id of user $userId failed: $cause")
            closed(this)
        }

        private fun receive(record: JsonObject) {
            if (!isReady) {
                // The handshake: {"protocol":"json","version":1}; an empty object answers it
                val protocol = record.string("protocol")
                if (protocol != "json") {
                    send(mapOf("error" to "Protocol $protocol is not supported"))
                    session?.close()
                    return
                }
                send(emptyMap<String, Any>())
                isReady = true
                opened(this)
                return
            }
            when (record.get("type")?.asInt) {
                TYPE_INVOCATION -> {
                    val target = record.string("target")
                    val error = invoke(this, target, record.getAsJsonArray("arguments")?.toList() ?: emptyList())
                    record.string("invocationId")?.let { invocationId ->
                        send(if (error == null) mapOf("type" to TYPE_COMPLETION, "invocationId" to invocationId)
                        else mapOf("type" to TYPE_COMPLETION, "invocationId" to invocationId, "error" to error))
                    }
                }
                TYPE_CLOSE -> session?.close()
                else -> Unit // pings only keep the connection alive
            }
        }

        @Synchronized
        fun send(record: Any) {
            session?.takeIf { it.isOpen }?.sendText(Json.write(record) + RECORD_SEPARATOR, Callback.NOOP)
        }

        fun close() {
            session?.close()
        }
    }

    /** Negotiated connections not yet opened, by id. */
    private val negotiated = ConcurrentHashMap<String, Long>()
    private val connections = ConcurrentHashMap<String, Connection>()
    private val pings = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in hub pings").apply { isDaemon = true } }

    init {
        // The client closes a connection that says nothing for 30 seconds
        pings.scheduleAtFixedRate({ ready().forEach { it.send(mapOf("type" to TYPE_PING)) } }, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS)
    }

    private fun ready() = connections.values.filter { it.isReady }

    /** The users with an open connection. */
    val onlineUsers: Set<Long> get() = ready().map { it.userId }.toSet()

    /** Pushes an invocation of the client's [target] handler to every connection of [userIds]. */
    fun push(userIds: Collection<Long>, target: String, vararg arguments: Any?) {
        val record = mapOf("type" to TYPE_INVOCATION, "target" to target, "arguments" to arguments.toList())
        ready().filter { it.userId in userIds }.forEach { it.send(record) }
    }

    /** Answers negotiate for [userId]: a new connection id, reachable over WebSockets. */
    fun negotiate(userId: Long, negotiateVersion: Int): Map<String, Any> {
        val id = store.randomHex(16)
        negotiated[id] = userId
        return mapOf(
            "connectionId" to id, "connectionToken" to id, "negotiateVersion" to negotiateVersion,
            "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text")))
        )
    }

    /** Maps the hub's WebSocket: a negotiated id, or (negotiation skipped) a token, names the user. */
    fun mapWebSocket(container: ServerWebSocketContainer, path: String) {
        container.addMapping(path) { request, response, callback ->
            val query = Request.extractQueryParameters(request)
            val userId = query.getValue("id")?.let { negotiated.remove(it) }
                ?: tokenOf(request.headers.get("Authorization"), query.getValue("access_token"))?.let { store.tokens[it] }?.let { store.userOf(it)?.id }
            if (userId == null) {
                Response.writeError(request, response, callback, 401)
                null
            } else Connection(query.getValue("id") ?: store.randomHex(16), userId).also { connections[it.id] = it }
        }
    }

    private fun tokenOf(authorization: String?, accessToken: String?): String? = accessToken
        ?: authorization?.trim()?.split(Regex("\\s+"), 2)?.takeIf { it.size == 2 }?.get(1)?.takeUnless { it == "null" }

    /** The hub's methods, as the app's ConnectionService invokes them; null when done, else the error. */
    private fun invoke(from: Connection, target: String?, arguments: List<com.google.gson.JsonElement>): String? = when (target) {
        SEND_TYPING -> {
            val chainId = arguments.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.get("chain_id")?.asLong
            val chain = chainId?.let { store.chains[it] }
            if (chain == null || from.userId !in chain.users) "No chain $chainId of user ${from.userId}"
            else {
                push(chain.users - from.userId, TYPING, mapOf("chain_id" to chain.id, "user_id" to from.userId))
                null
            }
        }
        else -> "Unknown hub method $target"
    }

    /** After the handshake: a user's first connection tells the others, and learns who is online. */
    private fun opened(connection: Connection) {
        val others = onlineUsers - connection.userId
        if (ready().count { it.userId == connection.userId } == 1) push(others, USER_CONNECTED, connection.userId)
        others.forEach { connection.send(mapOf("type" to TYPE_INVOCATION, "target" to USER_CONNECTED, "arguments" to listOf(it))) }
        log("hub: user ${connection.userId} connected (${connection.id})")
    }

    private fun closed(connection: Connection) {
        if (connections.remove(connection.id) == null) return
        if (connection.isReady && connection.userId !in onlineUsers) push(onlineUsers, USER_DISCONNECTED, connection.userId)
        log("hub: user ${connection.userId} disconnected (${connection.id})")
    }

    fun stop() {
        pings.shutdownNow()
        connections.values.forEach { it.close() }
    }

    companion object {
        const val RECORD_SEPARATOR = '\u001e'
        const val TYPE_INVOCATION = 1
        const val TYPE_COMPLETION = 3
        const val TYPE_PING = 6
        const val TYPE_CLOSE = 7
        const val PING_SECONDS = 10L

        // Client handlers (ConnectionService.ChatEvents)
        const val CHAT_CREATED = "create_chat"
        const val USER_CONNECTED = "connect_user"
        const val USER_DISCONNECTED = "disconnect_user"
        const val NEW_MESSAGE = "send_message"
        const val MESSAGE_EDITED = "mobile_update_message"
        const val MESSAGES_DELETED = "deleted_messages"
        const val MARKED_AS_READ = "marked_as_read"
        const val TYPING = "typing"

        // Hub methods the client invokes
        const val SEND_TYPING = "sendTyping"
    }
}

/** The hub's negotiate request; the WebSocket itself is mapped in BackendStandIn. */
fun Routes.hubEndpoints(server: BackendStandIn) {
    post("hub/chat/negotiate") { call -> server.hub.negotiate(call.user().id, call.query("negotiateVersion")?.toInt() ?: 0) }
}
