/*
 * Maps a Group to its GroupViewModel. isOfficial and ableToCreatePost are always opposite, and a
 * null alias or member count throws NullPointerException.
 */
package ru.brivavia.group.list

import ru.brivavia.group.Group
import ru.brivavia.group.GroupType

fun Group.toViewModel() = GroupViewModel(
    id = id,
    description = description,
    title = title,
    imageUrl = photoFileUrl,
    alias = mainAlias!!,
    isOfficial = onlyGroupAdminCanCreatePosts,
    subscribersCount = stats?.members!!,
    isJoinedByCurrentUser = isJoinedByCurrentUser,
    ableToCreatePost = !onlyGroupAdminCanCreatePosts,
    isHidden = type == GroupType.HIDDEN
)
