/*
 * Models one email notification row. EmailSettingsDelegate shows `title` as a string resource when
 * it is an Int and as text otherwise, and `isActive` is mutable so a row can change in place.
 */
package ru.brivavia.user.settings.notifications.email

class EmailCategory(val title: Any, val id: Long, var isActive: Boolean) {

    companion object {
        /**
         * The ids are distinct negative values, from -1 through -11.
         */
        const val ID_SUBSCRIBE_MENTION_ME_IN_MESSAGE = -1L
        const val ID_SUBSCRIBE_RECEIVE_REPLIES = -2L
        const val ID_SUBSCRIBE_RECEIVE_PRIVATE_MESSAGE = -3L
        const val ID_SUBSCRIBE_INVITED_TO_GROUP = -4L
        const val ID_SUBSCRIBE_GET_NEW_FOLLOWERS = -5L
        const val ID_SUBSCRIBE_NEW_MESSAGE_IN_MY_FOLLOWERS = -6L
        const val ID_SUBSCRIBE_NEW_MESSAGE_IN_ALL_SITE = -7L
        const val ID_SUBSCRIBE_LIKED_POSTED_MESSAGE = -8L
        const val ID_SUBSCRIBE_COMPLAIN_MESSAGE = -9L

        const val ID_SUBSCRIBE_REQUEST_REGISTRATION_TO_NETWORK = -10L
        const val ID_SUBSCRIBE_ANNOUNCEMENTS_NOTIFICATION = -11L
    }

}
