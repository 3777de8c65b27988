package ru.brivavia.data.users

import org.threeten.bp.LocalDate
import ru.brivavia.Image
import ru.brivavia.group.GroupParticipants
import ru.brivavia.network.response.group.GroupParticipantsResponse
import ru.brivavia.network.response.user.UserResponse
import ru.brivavia.users.User

fun UserResponse.User.toModel() = User(
    id = id,
    login = login,
    active = is_active,
    image = Image(
        thumbnail_url ?: photo,
        thumbnail_x2_url ?: photoX2,
        photo_large_url ?: photoX2 ?: photo
    ),
    fullName = full_name,
    shortName = full_name_short,
    mainAlias = main_alias,
    birthDate = birth_date?.let { LocalDate.parse(it) },
    reputation = User.Reputation(exp_points, exp_level),
    info = User.Info(
        about_me, education, hobby, work_experience = work_experience,
        department = subdivision_title, roomLocation = room_location,
        position = position, region = region
    ),
    contacts = User.Contacts(
        email = contacts.email,
        telegram = contacts.telegram,
        facebook = contacts.facebook,
        vkontakte = contacts.vkontakte,
        linkedin = contacts.linkedin,
        phoneMobile = contacts.phone_mobile,
        phoneWork = contacts.phone_work,
        skype = contacts.skype,
        twitter = contacts.twitter
    ),
    achievements = badges?.map {
        // Missing badge or edit-field lists become empty lists, so these model fields are never
        // null.
        User.Badge(it.id, it.count, it.icon)
    } ?: emptyList(),
    settings = User.EditSettings(allow_to_edit_fields ?: emptyList(), disallow_to_edit_fields ?: emptyList()),
    isFollowed = is_followed_by_current_user,
    defaultFeedType = default_feed_type,
    canUploadVideo = can_upload_video,
    thumbnailX2 = thumbnail_x2_url,
    thumbnail = thumbnail_url,
    photolayerUrl = photolayerUrl,
    presenceStatus = presenceStatus,
    presenceStatusIcon = presenceStatusIcon
)

fun GroupParticipantsResponse.toModel() = GroupParticipants(
    users = users.map { it.toModel() }, loadMoreUrl = loadMoreUrl
)
