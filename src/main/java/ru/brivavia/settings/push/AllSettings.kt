/*
 * Holds notification toggles and the set of chat IDs whose notifications are blocked.
 */
package ru.brivavia.settings.push

data class AllSettings(
    val isPushEnabled: Boolean,
    val isVibrationEnabled: Boolean,
    val isSoundEnabled: Boolean,
    val isLEDEnabled: Boolean,
    var blockedChatsForNotifications: Set<String>
)
