package ru.brivavia.user.profile.delegates

import com.google.gson.Gson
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
