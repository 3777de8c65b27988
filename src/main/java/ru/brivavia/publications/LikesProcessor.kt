/*
 * Builds a new likes record after the current user likes or unlikes an item, working on a copy of
 * the item's users list. Liking adds the user's short info and raises the count by one. Unliking
 * lowers the count and removes the first entry with the user's id. isLikedByMe tests membership by
 * id.
 */
package ru.brivavia.publications

import ru.brivavia.users.User

object LikesProcessor {
    fun proceedLikeChange(myUser: User, item: LikesProvider, isLikedByMe: Boolean): Post.Likes {
        val newLikeUsers = item.itemLikes.users.toMutableList()
        val newCount: Long
        if (isLikedByMe) {
            val likedByUser = Post.UserShortInfo(myUser.id,
                    myUser.fullName,
                    myUser.avatar?.thumb,
                    myUser.avatar?.thumbX2,
                    myUser.mainAlias,
                    myUser.photolayerUrl
            )
            newLikeUsers.add(likedByUser)
            // Nothing checks for an existing entry, so a repeated true call lists the user again
            // and counts up again.
            newCount = item.itemLikes.count + 1
        } else {
            // The count drops even when no entry matches, e.g. 3 becomes 2.
            newCount = item.itemLikes.count - 1
            // Removing inside the loop works only because the break follows at once; further
            // passes would read shifted indices.
            for (index in item.itemLikes.users.indices) {
                if (newLikeUsers[index].id == myUser.id) {
                    newLikeUsers.removeAt(index)
                    // Terminate iteration
                    break
                }
            }
        }
        return Post.Likes(newCount, newLikeUsers)
    }

    fun isLikedByMe(myUserId: Long, item: LikesProvider) = item.itemLikes.users.any { it.id == myUserId }
}
