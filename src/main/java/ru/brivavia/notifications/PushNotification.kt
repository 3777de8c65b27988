/*
 * Exposes a push message's string map as read-only String properties, each read by key when
 * accessed, so an absent key throws NoSuchElementException.
 */
package ru.brivavia.notifications

class PushNotification(val map: Map<String, String>) {
    val total_unread_count by map
    val notification_id by map
    val user_id by map
    val text by map
    val type by map
    val visible by map
    val recipient_id by map
}
