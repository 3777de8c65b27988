/*
 * Describes a user profile as it arrives in JSON and converts it both ways with a default Gson
 * instance. The nested Info, Reputation, Contacts, Badge and EditSettings classes mirror nested
 * JSON objects. SerializedName maps snake_case keys onto the Kotlin properties. toString writes
 * the same key names that fromJson reads.
 */
package ru.brivavia.users

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalDate
import ru.brivavia.Image

data class User(
        val id: Long,
        val login: String?,
        @SerializedName("is_active")
        val isActive: Boolean,
        val avatar: Image?,
        @SerializedName("full_name")
        val fullName: String,
        @SerializedName("full_name_short")
        val shortFullName: String,
        @SerializedName("main_alias")
        val mainAlias: String,
        val birthday: LocalDate?,
        val reputation: Reputation,
        val info: Info,
        val contacts: Contacts,
        val badges: List<Badge>,
        @SerializedName("edit_settings")
        val editSettings: EditSettings,
        @SerializedName("is_followed_by_current_user")
        val isFollowedByCurrentUser: Boolean,
        @SerializedName("default_feed_type") val defaultFeedType: String?,
        @SerializedName("can_upload_video") val canUploadVideo: Boolean?,
        @SerializedName("url_photo_x2") val photoX2: String?,
        @SerializedName("url_photo") val photo: String?,
        @SerializedName("photolayer_url") val photolayerUrl: String?,
        @SerializedName("presence_status") val presenceStatus: String?,
        @SerializedName("presence_status_icon") val presenceStatusIcon: String?
) {
    data class Info(
            val about: String,
            val education: String,
            val hobby: String,
            @SerializedName("work_experience")
            val workExperience: String,
            val subdivision: String?,
            @SerializedName("room_location")
            val roomLocation: String,
            val position: String,
            val region: String
    )

    data class Reputation(
            val points: Long,
            val level: Long
    )

    data class Contacts(
            val email: String?,
            val telegram: String?,
            val facebook: String?,
            val vkontakte: String?,
            val linkedin: String?,
            val phone_mobile: String?,
            val phone_work: String?,
            val skype: String?,
            val twitter: String?
    )

    /**
     * isChosen is a var, so a selection can be changed after parsing. toString writes it out under
     * the key isChosen.
     */
    data class Badge(
        val id: Long,
        val count: Int,
        @SerializedName("image_url")
        val imageUrl: String?,
        var isChosen: Boolean = false
    )

    data class EditSettings(
        val allow: List<String>,
        val disallow: List<String>
    )

    /**
     * Output is Gson JSON using the SerializedName keys, not the usual data-class text. A new Gson
     * is built on every call.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * Parsing this through fromJson gives id -1. Gson leaves keys missing from the input at
         * JVM defaults (null, false, 0), whatever nullability the Kotlin types declare.
         */
        const val DEFAULT = """{"id": -1}"""

        /**
         * Uses the same default Gson setup as toString. Gson throws on malformed JSON instead of
         * returning a value.
         */
        fun fromJson(json: String): User = Gson().fromJson(json, User::class.java)
    }
}
