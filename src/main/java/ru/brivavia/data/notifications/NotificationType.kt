/*
 * Maps notification type strings to a fixed set of constants, with UNKNOWN as the catch-all for
 * anything it does not recognise.
 */
package ru.brivavia.data.notifications

enum class NotificationType(private val value: String) {
    ADDED_TO_GROUP("added_to_group"),
    INVITED_TO_GROUP("invited_to_group"),
    GOTO_MESSAGE("goto_message"),
    GOTO_PRIVATEMESSAGE("goto_privatemessage"),
    NEW_FOLLOWER("new_follower"),
    EXTERNAL_URL("external_url"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Compares the input with each constant's name, ignoring case, so "goto_message" and
         * "GOTO_MESSAGE" both give GOTO_MESSAGE; null or any other text falls through to else and
         * returns UNKNOWN.
         */
        fun fromString(value: String?): NotificationType = when {
            ADDED_TO_GROUP.name.equals(value, true) -> ADDED_TO_GROUP
            INVITED_TO_GROUP.name.equals(value, true) -> INVITED_TO_GROUP
            GOTO_MESSAGE.name.equals(value, true) -> GOTO_MESSAGE
            GOTO_PRIVATEMESSAGE.name.equals(value, true) -> GOTO_PRIVATEMESSAGE
            NEW_FOLLOWER.name.equals(value, true) -> NEW_FOLLOWER
            EXTERNAL_URL.name.equals(value, true) -> EXTERNAL_URL
            else -> UNKNOWN
        }
    }
}
