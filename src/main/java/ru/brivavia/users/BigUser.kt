package ru.brivavia.users

import com.google.gson.annotations.SerializedName

/**
 * The full profile (apigateway users/profile), read as is from the answer's data: names and
 * workplace, the resume info, contacts with the social accounts, counters and received badges.
 */
data class BigUser(
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String,
    val region: String?,
    val subdivision: String?,
    val position: String?,
    val info: Info,
    val contacts: Contacts,
    val counters: Counters,
    val badges: Badges
) {
    data class Contacts(
        val phone: String?,
        @SerializedName("work_phone")
        val workPhone: String?,
        val email: String?,
        @SerializedName("is_phone_hidden")
        val isPhoneHidden: Boolean,
        val accounts: List<Account>
    )

    data class Counters(
        val followers: Long,
        val groups: Long
    )

    data class Badges(
        val received: List<User.Badge>
    )
}
