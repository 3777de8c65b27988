package ru.brivavia.user.profile.delegates

import com.google.gson.Gson
import com.google.gson.JsonParseException
import ru.brivavia.group.modify.addparticipant.UserViewModel

class UserInfo(
    val city: String?,
    val division: String?,
    val subscribers: List<UserViewModel>,
    val count: Long
) {
    /**
     * Gson serializes every field by reflection, including the whole subscribers list.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}

/**
 * Rebuilds a UserInfo from its toString() text; null when the text does not parse.
 */
fun String.toUserInfo(): UserInfo? =
    try {
        Gson().fromJson(this, UserInfo::class.java)
    } catch (e: JsonParseException) {
        null
    }
