package ru.brivavia.data.group

import ru.brivavia.Image
import ru.brivavia.data.users.toModel
import ru.brivavia.group.AddedParticipants
import ru.brivavia.group.Group
import ru.brivavia.group.GroupType
import ru.brivavia.network.response.group.AddedParticipantsResponse
import ru.brivavia.network.response.group.GroupsResponse

/**
 * The creator's Image reuses the group's photo URLs, with photo_file_url in both of its first two
 * slots. A null stats block gives Stats(null, null).
 */
fun GroupsResponse.Group.toModel(): Group {
    return Group(
        id,
        createdAt,
        web_url,
        url,
        main_alias,
        title,
        description,
        GroupType.parse(type),
        Group.Creator(created_by_user_id, Image(photo_file_url, photo_file_url, photo_file_url_large)),
        photo_file_url,
        photo_file_url_large,
        photo_file_url_original,
        is_joined_by_current_user,
        only_group_admin_can_create_posts,
        current_user_can_publish_announcements,
        Group.Stats(stats?.members, stats?.messages))
}

fun AddedParticipantsResponse.toModel(): AddedParticipants {
    // A null list in the response stays null here. It is not turned into an empty list.
    return AddedParticipants(added_to_group?.map { it.toModel() }, invited_to_group?.map { it.toModel() })
}
