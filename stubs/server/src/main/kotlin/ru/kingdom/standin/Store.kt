// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. This is its in-memory store: every answer is computed from what is kept here, and
// what is kept here comes from what clients sent. Each area adds its own tables here.
package ru.kingdom.standin

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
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
}
