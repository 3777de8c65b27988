// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. This is its in-memory store: every answer is computed from what is kept here, and
// what is kept here comes from what clients sent. Each area adds its own tables here.
package ru.kingdom.standin

import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.Collections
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

    // Sign-in: a user imported by the portal (signedUp false) finishes signing up by SMS; a user
    // with a password signs in by login/e-mail; snils is the SNILS flavour's login.
    var signedUp = true
    var password: String? = null
    var emailConfirmed = true
    var twoFactor = false
    var snils: String? = null
    var isAdmin = false

    // Profile (UserEndpoints)
    var alias: String? = null
    var position = ""
    var subdivision = ""
    var region = ""
    var about = ""
    var hobby = ""
    var languages = ""
    var birthDate: String? = null
    var hideBirthYear = false
    var phoneHidden = false
    var workPhone: String? = null
    var presenceStatus: String? = null
    var presenceIcon: String? = null
    var photolayerId: String? = null
    var photo: ByteArray? = null
    var photoVersion = 0
    var works: com.google.gson.JsonArray = com.google.gson.JsonArray()
    var educations: com.google.gson.JsonArray = com.google.gson.JsonArray()
    val accounts = mutableListOf<Pair<String, String>>()
    val createdAt: java.time.Instant = java.time.Instant.now()
    val pushSettings = linkedMapOf<String, Boolean>()
    var emailSettings: com.google.gson.JsonObject? = null
    /** Push registrations: registration id to app name. */
    val devices = ConcurrentHashMap<String, String>()
    var balance = 0

    val fullName: String get() = "$firstName $lastName".trim()
}

/** An access token; [userId] is null for a client (limited) token, issued before any sign-in. */
class Token(val value: String, val userId: Long?) {
    /** The company a client token was issued for (the company's own token address). */
    var companyId: Long? = null
}

/** What sign-in does with a phone no user has: offer registration, refuse, or offer to create a company. */
enum class NewPhones { REGISTER, REFUSE, CREATE_COMPANY }

/** A company (portal) that phones belong to; [web] ones sign in through their web page. */
class Company(val id: Long, val title: String, val web: Boolean = false) {
    val phones: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

class Notification(val id: Long, val userId: Long, val type: String, val bodyHtml: String, val gotoId: Long?,
                   val photoOf: Long?, val at: java.time.OffsetDateTime = java.time.OffsetDateTime.now()) {
    var read = false
}

class Badge(val id: Long, val title: String, val description: String, val icon: String, val skills: String,
            val amountPerUser: Int, val accrual: Int)

class Transfer(val id: Long, val toId: Long, val fromId: Long?, val amount: Int, val description: String?,
               val badgeId: Long?, val at: java.util.Date = java.util.Date())

class Store {
    private val ids = AtomicLong(1)
    private val random = SecureRandom()

    /** The portal the stand-in plays; the token answers carry its title. */
    var companyTitle: String = "Stand-in portal"
    /** The client secrets the token endpoint accepts (the app sends "android"). */
    val clientSecrets: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("android") }

    val users = ConcurrentHashMap<Long, User>()
    val tokens = ConcurrentHashMap<String, Token>()

    // Sign-in (AuthEndpoints)
    val companies = ConcurrentHashMap<Long, Company>()
    var newPhones = NewPhones.REGISTER
    var usageRulesTitle = "Terms of use"
    var usageRulesText = "The portal keeps what you send to it."
    /** Phones whose owners accepted the usage rules before signing up. */
    val acceptedPhones: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val confirmedPhones: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Home codes of the e-mail login: code to user id. */
    val homeCodes = ConcurrentHashMap<String, Long>()
    /** Open SNILS registrations and resets by their hash: (login, phone). */
    val snilsHashes = ConcurrentHashMap<String, Pair<String, String>>()
    /** Captchas by id: the phone they free; phones freed by a solved captcha. */
    val captchas = ConcurrentHashMap<String, String>()
    val captchaSolved: MutableSet<String> = ConcurrentHashMap.newKeySet()
    var minPasswordLength = 8

    // Users, notifications, wallet, rewards and the rest (UserEndpoints and siblings)
    val follows: MutableSet<Pair<Long, Long>> = ConcurrentHashMap.newKeySet()
    val photolayers = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()
    val userComplaints = java.util.concurrent.CopyOnWriteArrayList<Triple<Long, Long, String>>()
    val invited: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val notifications = java.util.concurrent.CopyOnWriteArrayList<Notification>()
    val badges = ConcurrentHashMap<Long, Badge>()
    val transfers = java.util.concurrent.CopyOnWriteArrayList<Transfer>()
    /** The wallet's currency: name and base64 icon; null when the portal has no wallets. */
    var currency: Pair<String, String>? = null
    var shopUrl = ""
    /** Wallet text sections by id (instruction_mobile, ...). */
    val walletTexts = ConcurrentHashMap<String, String>()
    val features: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Apps by alias: (code, url). */
    val apps = ConcurrentHashMap<String, Pair<String?, String>>()
    val logs = java.util.concurrent.CopyOnWriteArrayList<Map<String, String?>>()
    val feedback = java.util.concurrent.CopyOnWriteArrayList<Map<String, String?>>()

    fun following(userId: Long) = follows.filter { it.first == userId }.mapNotNull { users[it.second] }
    fun followers(userId: Long) = follows.filter { it.second == userId }.mapNotNull { users[it.first] }

    fun notify(userId: Long, type: String, bodyHtml: String, gotoId: Long?, photoOf: Long?) =
        Notification(newId(), userId, type, bodyHtml, gotoId, photoOf).also { notifications += it }

    /** Moves [amount] into [to]'s wallet (from [from]'s, when given), kept as a transfer. */
    fun transfer(to: User, from: User?, amount: Int, description: String?, badge: Badge? = null): Transfer {
        if (from != null) from.balance -= amount
        to.balance += amount
        return Transfer(newId(), to.id, from?.id, amount, description, badge?.id).also { transfers += it }
    }

    /** One counter for every table, so that ids never repeat. */
    fun newId(): Long = ids.getAndIncrement()

    fun userByPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone }

    /** The user signing in with [login]: an e-mail, a login or a SNILS. */
    fun userByLogin(login: String): User? = users.values.firstOrNull {
        login.equals(it.email, true) || login.equals(it.login, true) || login == it.snils
    }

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

    // ---- Publications, groups, files, wiki pages and events (PublicationEndpoints.kt,
    // AnnouncementEndpoints.kt, TopicEndpoints.kt, GroupEndpoints.kt, EventEndpoints.kt,
    // FileEndpoints.kt, WikiEndpoints.kt); their entities are below the class ----
    val posts = ConcurrentHashMap<Long, Post>()
    val comments = ConcurrentHashMap<Long, Comment>()
    val complaints: MutableList<Complaint> = CopyOnWriteArrayList()
    val topics = ConcurrentHashMap<String, Topic>()
    val groups = ConcurrentHashMap<Long, Group>()
    val files = ConcurrentHashMap<String, StoredFile>()
    val tempLinks = ConcurrentHashMap<String, TempLink>()
    val folders = ConcurrentHashMap<Long, Folder>()
    val wikis = ConcurrentHashMap<Long, WikiPage>()
    val linkCategories: MutableList<LinkCategory> = CopyOnWriteArrayList()
    val customPages: MutableList<CustomPage> = CopyOnWriteArrayList()
    /** Each user's default feed type, as update_defaultfeedtype set it. */
    val feedTypes = ConcurrentHashMap<Long, String>()

    fun fullName(user: User?): String = user?.let { "${it.firstName} ${it.lastName}".trim().ifEmpty { it.login ?: "user ${it.id}" } } ?: ""

    fun aliasOf(user: User): String = user.login ?: "id${user.id}"

    fun addGroup(title: String, description: String, type: String, creator: User): Group {
        val id = newId()
        val slug = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val alias = slug.takeIf { it.isNotEmpty() && groups.values.none { g -> g.alias == it } } ?: "group$id"
        return Group(id, title, description, type, creator.id, alias).also { it.members += creator.id; groups[id] = it }
    }

    fun addFile(name: String, contentType: String?, bytes: ByteArray, owner: User): StoredFile =
        StoredFile(newId().toString(), name, contentType, bytes, owner.id).also { files[it.id] = it }
}

// ---- Entities of the publications, groups, files, wiki and events tables ----
class Post(val id: Long, val authorId: Long, val type: String, var text: String, val groupId: Long?) {
    val created: OffsetDateTime = OffsetDateTime.now()
    var title: String? = null
    var fileIds: List<String> = emptyList()
    var sharedId: Long? = null
    var poll: Poll? = null
    var event: EventInfo? = null
    var idea: IdeaInfo? = null
    var badgeId: Long? = null
    var assignedTo: List<Long> = emptyList()
    /** An announcement's preview image (a stored file's id). */
    var previewFileId: String? = null
    /** Set on the portal, never through the app: the pin, attached wiki pages, a link card and a banner. */
    var pinned = false
    var wikiIds: List<Long> = emptyList()
    var link: AttachedLink? = null
    var banner: Banner? = null
    val likers: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val viewers: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}

class AttachedLink(val url: String, val title: String, val description: String)

/** A banner post's image (a stored file's id) and the address a touch on it opens. */
class Banner(val imageFileId: String, val url: String)

class Comment(val id: Long, val postId: Long, val authorId: Long, var text: String, val fileIds: List<String>) {
    val created: OffsetDateTime = OffsetDateTime.now()
    val likers: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}

class Complaint(val postId: Long, val userId: Long, val reason: String, val comment: String)

class PollOption(val text: String) {
    val voters: MutableSet<Long> = Collections.synchronizedSet(LinkedHashSet())
}

class Poll(val options: MutableList<PollOption>, val multiple: Boolean, val anonymous: Boolean, val allowAdd: Boolean)

/** An event's data; [attendance] is each answer by user id: 0 attending, 1 maybe, 2 not attending. */
class EventInfo(val title: String, val place: String, val start: LocalDateTime, val minutes: Long) {
    val attendance = ConcurrentHashMap<Long, Int>()
}

class IdeaInfo(val problem: String, val solution: String, val results: String, var status: String = "New")

class Topic(val id: Long, val label: String, val title: String) {
    val created: OffsetDateTime = OffsetDateTime.now()
}

/** [type] is Public, PrivateVisible or PrivateHidden; [requests] are pending joins, [invited] users added by members;
 *  [official] (only its admin posts) is set on the portal, never through the app. */
class Group(val id: Long, var title: String, var description: String, val type: String, val creatorId: Long, val alias: String) {
    val created: OffsetDateTime = OffsetDateTime.now()
    var official = false
    val members: MutableSet<Long> = Collections.synchronizedSet(LinkedHashSet())
    val requests: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val invited: MutableSet<Long> = ConcurrentHashMap.newKeySet()
}

class StoredFile(val id: String, val name: String, val contentType: String?, val bytes: ByteArray, val ownerId: Long) {
    val extension: String get() = name.substringAfterLast('.', "")
}

class TempLink(val fileId: String, val expires: Long)

class Folder(val id: Long, val title: String, val groupId: Long?, val parentId: Long?) {
    val fileIds: MutableList<String> = CopyOnWriteArrayList()
}

class WikiPage(val id: Long, var name: String, var bodyHtml: String, val groupId: Long?, val folderId: Long?)

class LinkCategory(val id: Long, val title: String) {
    val resources: MutableList<LinkResource> = CopyOnWriteArrayList()
}

/** A favourite link; [type] is URL, CustomForm or Wiki (then [resourceId] is the wiki page's id). */
class LinkResource(val id: Long, val type: String, val title: String, val url: String?, val resourceId: Long? = null,
                   val grantType: String? = null, val clientSecret: String? = null, val code: String? = null)

class CustomPage(val id: Long, val title: String, val url: String)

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
