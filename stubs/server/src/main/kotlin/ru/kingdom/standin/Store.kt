// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. This is its in-memory store: every answer is computed from what is kept here, and
// what is kept here comes from what clients sent. Each area adds its own tables here.
package ru.kingdom.standin

import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class User(val id: Long, var phone: String? = null) {
    var login: String? = null
    var email: String? = null
    var firstName: String = ""
    var lastName: String = ""
    /** Whether the user has accepted the personal-data policy; answers to the user's requests say it. */
    var policyAccepted = false
}

/** An access token; [userId] is null for a client (limited) token, issued before any sign-in. */
class Token(val value: String, val userId: Long?)

class Store {
    private val ids = AtomicLong(1)
    private val random = SecureRandom()

    /** The portal the stand-in plays; the token answers carry its title. */
    var companyTitle: String = "Stand-in portal"
    /** The client secrets the token endpoint accepts (the app sends "android"). */
    val clientSecrets: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("android") }

    val users = ConcurrentHashMap<Long, User>()
    val tokens = ConcurrentHashMap<String, Token>()

    /** One counter for every table, so that ids never repeat. */
    fun newId(): Long = ids.getAndIncrement()

    fun userByPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone }

    fun addUser(phone: String?): User = User(newId(), phone).also { users[it.id] = it }

    fun issueToken(user: User?): Token = Token(randomHex(20), user?.id).also { tokens[it.value] = it }

    fun userOf(token: Token): User? = token.userId?.let { users[it] }

    fun revokeToken(token: String) {
        tokens.remove(token)
    }

    fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun randomDigits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

    // ---- chat (MessagesEndpoints.kt, ChatHub.kt): chains, their messages and the sticker catalogue ----

    val chains = ConcurrentHashMap<Long, Chain>()
    val messages = ConcurrentHashMap<Long, Message>()
    val stickerSets = ConcurrentHashMap<Long, StickerSet>()

    /** A chain's messages, oldest first. */
    fun messagesOf(chain: Chain): List<Message> = messages.values.filter { it.chainId == chain.id }.sortedBy { it.id }

    /** The private (one-to-one) chain of two users, if they have one. */
    fun privateChain(a: Long, b: Long): Chain? =
        chains.values.firstOrNull { !it.isGroup && it.users.toSet() == setOf(a, b) }

    /** A sticker set of the catalogue; stickers come from its maintainers, not from the app. */
    fun addStickerSet(title: String, urls: List<String>): StickerSet =
        StickerSet(newId(), title, urls.firstOrNull(), urls.map { Sticker(newId(), it) }).also { stickerSets[it.id] = it }

    fun sticker(id: Long): Sticker? = stickerSets.values.flatMap { it.stickers }.firstOrNull { it.id == id }
    // ---- end of chat ----
}

// ---- chat tables ----

/** A chain: a private chat of two users or a group chat with a title, admins and an avatar. */
class Chain(val id: Long, var title: String?, val isGroup: Boolean) {
    val users = CopyOnWriteArrayList<Long>()
    val admins = CopyOnWriteArrayList<Long>()
    var photo: Upload? = null
    /** Whether authors may edit their messages (the chat settings' "editable_messages"). */
    var editable = false
}

class Message(val id: Long, val chainId: Long, val authorId: Long, var text: String, val isSystem: Boolean = false) {
    /** ISO-8601, UTC. */
    val createdAt: String = Instant.now().toString()
    var sticker: Sticker? = null
    var fileIds: List<String> = emptyList()
    /** The client's id of the message (a UUID), sent back with it. */
    var payload: String? = null
    var quoted: Message? = null
    var forwardedFrom: Message? = null
    var isEdited = false
    /** Users, other than its author, who have read it. */
    val readBy: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}

class Sticker(val id: Long, val url: String)

class StickerSet(val id: Long, val title: String, val cover: String?, val stickers: List<Sticker>)
// ---- end of chat tables ----
