// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of MessagesService (src/main/java/ru/brivavia/data/network/services/MessagesService.kt):
// chains, their members and admins, messages (send, quote, forward, edit, delete, read marks) and
// stickers. Each change is pushed to the chain's members over the chat hub (ChatHub.kt) under the
// event names of the app's ConnectionService.
package ru.kingdom.standin

import com.google.gson.JsonObject

private const val CHAINS_PAGE = 20
private const val MESSAGES_PAGE = 30

fun Routes.messagesEndpoints(server: BackendStandIn) {
    val store = server.store
    val hub = server.hub
    val api = "api/privatemessages"

    fun userJson(id: Long): Map<String, Any?> {
        val user = store.users[id]
        val name = user?.let { "${it.firstName} ${it.lastName}".trim() }.orEmpty()
        val photo = user?.let { server.photoUrl(it) }
        return mapOf(
            "id" to id, "login" to user?.login, "is_active" to (user != null),
            "full_name" to name, "full_name_short" to name, "main_alias" to (user?.login ?: "id$id"),
            "is_followed_by_current_user" to false, "url_photo" to photo, "url_photo_x2" to photo,
            "photolayer_url" to store.photolayerUrl(user)
        )
    }

    fun messageJson(m: Message): Map<String, Any?> = mapOf(
        "id" to m.id, "chain_id" to m.chainId, "author_id" to m.authorId, "message" to m.text,
        "created_at" to m.createdAt, "is_system" to m.isSystem, "is_edited" to m.isEdited,
        "sticker" to m.sticker?.let { mapOf("id" to it.id, "url" to it.url) },
        "files" to m.fileIds.mapNotNull { store.files[it] }.map { server.fileJson(it) }, "payload" to m.payload,
        "quote" to m.quoted?.let { mapOf("id" to it.id, "author_id" to it.authorId, "message" to it.text) },
        "forwarded_from" to m.forwardedFrom?.let { mapOf("id" to it.id, "author_id" to it.authorId, "chain_id" to it.chainId) },
        "read_by" to m.readBy.toList()
    )

    fun unreadCount(chain: Chain, userId: Long) =
        store.messagesOf(chain).count { it.authorId != userId && userId !in it.readBy }

    /** A chain as [userId] sees it: a private chain takes the other user's name as its title. */
    fun chainJson(chain: Chain, userId: Long): Map<String, Any?> {
        val title = if (chain.isGroup) chain.title
        else chain.users.firstOrNull { it != userId }?.let { userJson(it)["full_name"] as String } ?: chain.title
        return mapOf(
            "id" to chain.id, "title" to title, "is_group" to chain.isGroup, "is_in_chain" to (userId in chain.users),
            "photo" to chain.photo?.let { "${server.apiUrl}$api/chain_avatar/${chain.id}" },
            "settings" to mapOf("editable_messages" to chain.editable),
            "users" to chain.users.map { userJson(it) }, "admins" to chain.admins.toList(),
            "last_message" to store.messagesOf(chain).lastOrNull()?.let { messageJson(it) },
            "unread_count" to unreadCount(chain, userId)
        )
    }

    fun JsonObject.long(name: String): Long =
        get(name)?.takeUnless { it.isJsonNull }?.asLong ?: throw HttpError(400, "missing_field", "$name is required")

    fun JsonObject.longs(name: String): List<Long> = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asLong } ?: emptyList()

    fun JsonObject.strings(name: String): List<String> = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

    fun Call.body(): JsonObject = json ?: throw HttpError(400, "bad_request", "a JSON body is expected")

    fun chainOf(id: Long, userId: Long): Chain {
        val chain = store.chains[id] ?: throw HttpError(404, "not_found", "No chain $id")
        if (userId !in chain.users) throw HttpError(403, "forbidden", "Not a member of chain $id")
        return chain
    }

    fun requireAdmin(chain: Chain, userId: Long) {
        if (chain.isGroup && userId !in chain.admins) throw HttpError(403, "forbidden", "Only the chain's admins may do this")
    }

    fun requireUser(id: Long) = store.users[id] ?: throw HttpError(404, "not_found", "No user $id")

    fun nameOf(id: Long) = userJson(id)["full_name"] as String

    /** Stores a message and pushes it to the chain's members, the author's other devices too. */
    fun post(chain: Chain, message: Message): Message {
        store.messages[message.id] = message
        hub.push(chain.users, ChatHub.NEW_MESSAGE, messageJson(message))
        return message
    }

    fun userMessage(chain: Chain, authorId: Long, text: String, payload: String?, fileIds: List<String> = emptyList()) =
        Message(store.newId(), chain.id, authorId, text).apply { this.payload = payload; this.fileIds = fileIds }

    fun systemMessage(chain: Chain, authorId: Long, text: String) = post(chain, Message(store.newId(), chain.id, authorId, text, isSystem = true))

    fun stickerMessage(chain: Chain, authorId: Long, stickerId: Long, payload: String?) =
        userMessage(chain, authorId, "", payload).apply {
            sticker = store.sticker(stickerId) ?: throw HttpError(404, "not_found", "No sticker $stickerId")
        }

    /** The private chain of the caller and [otherId], made (and announced to both) on first use. */
    fun privateChainWith(userId: Long, otherId: Long): Chain {
        requireUser(otherId)
        if (otherId == userId) throw HttpError(400, "bad_request", "A private chain needs another user")
        return synchronized(store.chains) {
            store.privateChain(userId, otherId) ?: Chain(store.newId(), null, false).apply {
                users += listOf(userId, otherId)
                store.chains[id] = this
            }.also { chain -> chain.users.forEach { hub.push(listOf(it), ChatHub.CHAT_CREATED, chainJson(chain, it)) } }
        }
    }

    // Chain lists: active chains (those with messages, and every group), latest activity first.
    // Later pages are asked for with POST <load_more_url>.
    val activeChains: Endpoint = { call ->
        val me = call.user().id
        val offset = call.query("offset")?.toInt() ?: 0
        val chains = store.chains.values.filter { me in it.users && (it.isGroup || store.messagesOf(it).isNotEmpty()) }
            .sortedByDescending { store.messagesOf(it).lastOrNull()?.id ?: it.id }
        val page = chains.drop(offset).take(CHAINS_PAGE)
        val next = offset + page.size
        ok("data" to page.map { chainJson(it, me) },
            "load_more_url" to if (next < chains.size) "${server.apiUrl}$api/active?offset=$next" else null)
    }
    get("$api/active", activeChains)
    post("$api/active", activeChains)

    get("$api/unread") { call ->
        val me = call.user().id
        ok("data" to store.chains.values.filter { me in it.users && unreadCount(it, me) > 0 }.map { it.id }.sorted())
    }

    get("$api/chain_by_id/{chainId}") { call ->
        val me = call.user().id
        ok("data" to chainJson(chainOf(call.pathParam("chainId").toLong(), me), me))
    }

    // No chain yet: "data" is null, which both of the app's readings of this answer take.
    get("$api/chain_by_user_id/{userId}") { call ->
        val me = call.user().id
        ok("data" to store.privateChain(me, call.pathParam("userId").toLong())?.let { chainJson(it, me) })
    }

    // A chain's messages, newest first; older ones through load_more_url (?before=<message id>).
    get("$api/chain/{chainId}") { call ->
        val chain = chainOf(call.pathParam("chainId").toLong(), call.user().id)
        val before = call.query("before")?.toLong() ?: Long.MAX_VALUE
        val older = store.messagesOf(chain).filter { it.id < before }.reversed()
        val page = older.take(MESSAGES_PAGE)
        ok("data" to page.map { messageJson(it) },
            "load_more_url" to if (older.size > page.size) "${server.apiUrl}$api/chain/${chain.id}?before=${page.last().id}" else null)
    }

    post("$api/create_private") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = privateChainWith(me, body.long("user_id"))
        post(chain, userMessage(chain, me, body.string("text").orEmpty(), body.string("payload"), body.strings("file_ids")))
        ok("data" to chainJson(chain, me))
    }

    post("$api/send_sticker_to_contact") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = privateChainWith(me, body.long("user_id"))
        post(chain, stickerMessage(chain, me, body.long("sticker_id"), body.string("payload")))
        ok("data" to chainJson(chain, me))
    }

    post("$api/create_group") { call ->
        val me = call.user().id
        val body = call.body()
        val title = body.string("title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "missing_field", "title is required")
        val members = (listOf(me) + body.longs("assign_to_user_ids").onEach { requireUser(it) }).distinct()
        val chain = Chain(store.newId(), title, true).apply {
            users += members
            admins += me
            store.chains[id] = this
        }
        members.forEach { hub.push(listOf(it), ChatHub.CHAT_CREATED, chainJson(chain, it)) }
        val text = body.string("text")
        val files = body.strings("file_ids")
        if (!text.isNullOrBlank() || files.isNotEmpty()) post(chain, userMessage(chain, me, text.orEmpty(), body.string("payload"), files))
        ok("data" to chainJson(chain, me))
    }

    post("$api/reply") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        val text = body.string("text").orEmpty()
        val files = body.strings("file_ids")
        if (text.isBlank() && files.isEmpty()) throw HttpError(400, "empty_message", "A message needs a text or files")
        ok("data" to messageJson(post(chain, userMessage(chain, me, text, body.string("payload"), files))))
    }

    // The quoted message goes in the body, its files in the query string.
    post("$api/quote") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        val quoted = store.messages[body.long("id")]?.takeIf { it.chainId == chain.id }
            ?: throw HttpError(404, "not_found", "No such message in chain ${chain.id}")
        val message = userMessage(chain, me, body.string("text").orEmpty(), body.string("payload"), call.queryAll("file_ids"))
        ok("data" to messageJson(post(chain, message.apply { this.quoted = quoted })))
    }

    post("$api/forward_to_chain") { call ->
        val me = call.user().id
        val body = call.body()
        val source = store.messages[body.long("id")] ?: throw HttpError(404, "not_found", "No such message")
        chainOf(source.chainId, me)
        val target = chainOf(body.long("to_chain_id"), me)
        val message = userMessage(target, me, source.text, body.string("payload"), source.fileIds).apply {
            sticker = source.sticker
            forwardedFrom = source.forwardedFrom ?: source
        }
        ok("data" to messageJson(post(target, message)))
    }

    post("$api/send_sticker_to_chain") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        ok("data" to messageJson(post(chain, stickerMessage(chain, me, body.long("sticker_id"), body.string("payload")))))
    }

    // Only the author edits, and only a text message of a chain whose settings allow editing.
    put("$api/messages") { call ->
        val me = call.user().id
        val body = call.body()
        val message = store.messages[body.long("message_id")] ?: throw HttpError(404, "not_found", "No such message")
        val chain = chainOf(message.chainId, me)
        if (message.authorId != me || message.isSystem || message.sticker != null) throw HttpError(403, "forbidden", "Only its author may edit this message")
        if (!chain.editable) throw HttpError(403, "not_editable", "Messages of this chain can't be edited")
        val text = body.string("text")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "empty_message", "text is required")
        message.text = text
        message.isEdited = true
        hub.push(chain.users, ChatHub.MESSAGE_EDITED, messageJson(message))
        ok("data" to messageJson(message))
    }

    // Authors delete their own messages; a group's admins delete any.
    delete("$api/messages") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        val doomed = body.longs("message_ids").map { id ->
            store.messages[id]?.takeIf { it.chainId == chain.id } ?: throw HttpError(404, "not_found", "No message $id in chain ${chain.id}")
        }
        if (doomed.any { it.authorId != me } && !(chain.isGroup && me in chain.admins)) {
            throw HttpError(403, "forbidden", "Only authors and admins may delete messages")
        }
        doomed.forEach { store.messages.remove(it.id) }
        hub.push(chain.users, ChatHub.MESSAGES_DELETED, mapOf("chain_id" to chain.id, "message_ids" to doomed.map { it.id }))
        ok()
    }

    // Read marks, by message id; each chain's members learn which of its messages the user read.
    post("$api/markasread") { call ->
        val me = call.user().id
        call.queryAll("ids").mapNotNull { store.messages[it.toLong()] }
            .filter { it.authorId != me && store.chains[it.chainId]?.users?.contains(me) == true && it.readBy.add(me) }
            .groupBy { it.chainId }
            .forEach { (chainId, read) ->
                hub.push(store.chains[chainId]!!.users, ChatHub.MARKED_AS_READ,
                    mapOf("user_id" to me, "ids" to read.map { it.id }, "chain_id" to chainId))
            }
        ok()
    }

    post("$api/rename_chain") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        if (!chain.isGroup) throw HttpError(400, "bad_request", "Only a group chat has a title")
        requireAdmin(chain, me)
        chain.title = body.string("chain_title")?.trim()?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "missing_field", "chain_title is required")
        systemMessage(chain, me, "${nameOf(me)} переименовал(а) чат в «${chain.title}»")
        ok()
    }

    post("$api/upload_chain_avatar") { call ->
        val me = call.user().id
        val chain = chainOf(call.required("chain_id").toLong(), me)
        requireAdmin(chain, me)
        chain.photo = call.file("file") ?: throw HttpError(400, "missing_field", "file is required")
        ok("chain_avatar_url" to chainJson(chain, me)["photo"])
    }

    get("$api/chain_avatar/{chainId}") { call ->
        val photo = store.chains[call.pathParam("chainId").toLong()]?.photo ?: throw HttpError(404, "not_found", "No avatar")
        Reply(200, photo.bytes, photo.contentType ?: "image/jpeg")
    }

    post("$api/add_participant") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        if (!chain.isGroup) throw HttpError(400, "bad_request", "Participants are added to group chats only")
        requireAdmin(chain, me)
        val added = body.longs("users_ids").onEach { requireUser(it) }.filter { it !in chain.users }.distinct()
        chain.users += added
        added.forEach { hub.push(listOf(it), ChatHub.CHAT_CREATED, chainJson(chain, it)) }
        ok("data" to messageJson(systemMessage(chain, me, "${nameOf(me)} добавил(а) в чат: ${added.joinToString { nameOf(it) }}")))
    }

    post("$api/remove_participant") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        requireAdmin(chain, me)
        val removed = body.longs("users_ids").filter { it in chain.users && it != me }
        val message = systemMessage(chain, me, "${nameOf(me)} удалил(а) из чата: ${removed.joinToString { nameOf(it) }}")
        chain.users.removeAll(removed.toSet())
        chain.admins.removeAll(removed.toSet())
        ok("data" to messageJson(message))
    }

    post("$api/exit/{chainId}") { call ->
        val me = call.user().id
        val chain = chainOf(call.pathParam("chainId").toLong(), me)
        if (!chain.isGroup) throw HttpError(400, "bad_request", "One leaves group chats only")
        systemMessage(chain, me, "${nameOf(me)} покинул(а) чат")
        chain.users.remove(me)
        chain.admins.remove(me)
        // A group is never left without an admin while it has members
        if (chain.admins.isEmpty()) chain.users.firstOrNull()?.let { chain.admins += it }
        ok()
    }

    post("$api/add_to_chain_admins") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        requireAdmin(chain, me)
        val userId = body.long("user_id")
        if (userId !in chain.users) throw HttpError(400, "bad_request", "User $userId is not in the chain")
        if (userId !in chain.admins) chain.admins += userId
        ok()
    }

    delete("$api/remove_from_chain_admins") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        requireAdmin(chain, me)
        val userId = body.long("user_id")
        if (chain.admins.size == 1 && userId in chain.admins) throw HttpError(400, "last_admin", "A group keeps at least one admin")
        chain.admins.remove(userId)
        ok()
    }

    // Private chains are deleted by either member, groups by their admins; the messages go too.
    delete("$api/delete/{chainId}") { call ->
        val me = call.user().id
        val chain = chainOf(call.pathParam("chainId").toLong(), me)
        requireAdmin(chain, me)
        store.chains.remove(chain.id)
        store.messagesOf(chain).forEach { store.messages.remove(it.id) }
        ok()
    }

    put("api/v1/chains/settings/editable") { call ->
        val me = call.user().id
        val body = call.body()
        val chain = chainOf(body.long("chain_id"), me)
        requireAdmin(chain, me)
        chain.editable = body.get("editable")?.asBoolean ?: throw HttpError(400, "missing_field", "editable is required")
        ok()
    }

    get("$api/get_sticker_sets") { call ->
        call.user()
        ok("data" to store.stickerSets.values.sortedBy { it.id }.map { mapOf("id" to it.id, "title" to it.title, "cover" to it.cover) })
    }

    get("$api/get_sticker_set_by_id/{id}") { call ->
        call.user()
        val set = store.stickerSets[call.pathParam("id").toLong()] ?: throw HttpError(404, "not_found", "No sticker set")
        ok("stickers" to set.stickers.map { mapOf("id" to it.id, "url" to it.url) })
    }
}
