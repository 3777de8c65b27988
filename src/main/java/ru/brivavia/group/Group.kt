/*
 * Holds a group's fields and works out the largest photo URL it has once, when the object is
 * built.
 */
package ru.brivavia.group

import ru.brivavia.Image

class Group (
        val id: Long,
        val createdAt: String?,
        val webUrl: String?,
        val url: String?,
        val mainAlias: String?,
        val title: String?,
        val description: String?,
        val type: GroupType?,
        val creator: Creator,
        val photoFileUrl: String?,
        val photoFileUrlLarge: String?,
        val photoFileUrlOriginal: String?,
        var isJoinedByCurrentUser:Boolean,
        val onlyGroupAdminCanCreatePosts: Boolean,
        val currentUserCanPublishAnnouncements: Boolean,
        val stats:Stats?
)
{
        /**
         * This is null only when all three photo URLs are null. For example, if the original URL
         * is null and the large one is set, it takes the large URL.
         */
        val maxAvailablePhoto:String?
        init {
                // Prefer the original photo, then the large one, then the default one
                maxAvailablePhoto = if (photoFileUrlOriginal==null)
                        if (photoFileUrlLarge!=null) photoFileUrlLarge else photoFileUrl
                else photoFileUrlOriginal
        }
        /**
         * The avatar is nullable, so the creator may have no image.
         */
        class Creator(val id: Long, val avatar: Image?)
        /**
         * Both counts are nullable and may be missing independently.
         */
        class Stats(val members:Int?,val messages:Long?)
}
