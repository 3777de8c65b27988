/*
 * Gson model for a single-user reply. The top-level "user" object maps to the nested User class,
 * which holds one ContactsResponse and a list of BadgeResponse. Fields without @SerializedName are
 * matched to JSON keys by their own names under Gson's default naming, so the snake_case property
 * names are also the wire keys.
 */
package ru.brivavia.network.response.user

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse

class UserResponse(val user: User) : BaseResponse() {

  /**
   * Nullable types mark values the reply may omit or send as null. Gson fills fields without
   * calling this constructor, so a missing key can still leave a non-null property null at
   * runtime.
   */
  class User(
    val id: Long,
    val login: String,
    val external_id: String,
    val created_at: String,
    val is_active: Boolean,
    val web_url: String,
    val url: String,
    val thumbnail_url: String?,
    val thumbnail_x2_url: String?,
    val photo_large_url: String?,
    val full_name: String,
    val full_name_short: String,
    val birth_date: String?,
    val main_alias: String,
    val about_me: String,
    val education: String,
    val hobby: String,
    val work_experience: String,
    val subdivision_title: String?,
    val room_location: String,
    val position: String,
    val region: String,
    val exp_points: Long,
    val exp_level: Long,
    val contacts: ContactsResponse,
    val is_followed_by_current_user: Boolean,
    val allow_to_edit_fields: List<String>?,
    val default_feed_type: String,
    val can_upload_video: Boolean?,
    val disallow_to_edit_fields: List<String>?,
    val badges: List<BadgeResponse>?,
    @SerializedName("url_photo_x2") val photoX2: String?,
    @SerializedName("url_photo") val photo: String?,
    @SerializedName("photolayer_url") val photolayerUrl: String?,
    @SerializedName("presence_status") val presenceStatus: String?,
    @SerializedName("presence_status_icon") val presenceStatusIcon: String?
  )

  /**
   * Every channel is nullable, so any contact the user has not filled in stays null.
   */
  class ContactsResponse(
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
   * Holds a badge id, how many times it was earned, and an icon that may be missing.
   */
  class BadgeResponse(
    val id: Long,
    val count: Int,
    val icon: String?
  )

}
