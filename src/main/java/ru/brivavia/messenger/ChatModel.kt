package ru.brivavia.messenger

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.chat.ChatSettingsResponse
import ru.brivavia.users.User

/**
 * A chain (a chat with one person or a group). toString gives its JSON, which fromString reads
 * back, so a chat travels between screens as an Intent string and a list of chats as the JSON
 * array that ArrayList.toString makes of its items.
 */
class ChatModel(
    @SerializedName("id")
    val id: Long,
    @SerializedName("title")
    var title: String?,
    @SerializedName("photo")
    var photo: String?,
    @SerializedName("is_in_chain")
    var isInChain: Boolean,
    @SerializedName("settings")
    val settings: ChatSettingsResponse?,
    @SerializedName("users")
    val users: List<User>,
    @SerializedName("admins")
    val adminsList: List<Long>
) {

    @SerializedName("last_message")
    val lastMessage: MessageModel? = null

    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {

        fun fromString(chatString: String): ChatModel = Gson().fromJson(chatString, ChatModel::class.java)
    }
}
