/*
 * Models a list of groups plus a nullable load_more_url string. Each Group carries its identity,
 * text, photo URLs, optional Stats and the current user's permission flags.
 */
package ru.brivavia.network.response.group

import ru.brivavia.network.response.BaseResponse

class GroupsResponse(
        val groups: List<Group>,
        val load_more_url: String?
) : BaseResponse() {

    /**
     * id, created_by_user_id and the three flags are non-null Long and Boolean values, while the
     * text, URL and stats fields are all nullable.
     */
    class Group(
            val id: Long,
            val createdAt: String?,
            val web_url: String?,
            val url: String?,
            val main_alias: String?,
            val title: String?,
            val description: String?,
            val type: String?,
            val created_by_user_id: Long,
            val photo_file_url: String?,
            val photo_file_url_large: String?,
            val photo_file_url_original: String?,
            val stats: Stats?,
            val is_joined_by_current_user: Boolean,
            val only_group_admin_can_create_posts: Boolean,
            val current_user_can_publish_announcements: Boolean
    ) {
        /**
         * Group counts: members is an Int and messages is a Long, and Group may hold no Stats at
         * all.
         */
        class Stats(
                val members: Int,
                val messages: Long
        )
    }
}
