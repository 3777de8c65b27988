/*
 * Keeps the notification settings in the default SharedPreferences. All of them are read into one
 * AllSettings value and written back in a single edit. Both operations are lazy and run on the io
 * scheduler when subscribed, so preference disk access happens off the subscriber's thread.
 */
package ru.brivavia.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.settings.push.SettingsDataSource

class SettingsRepository(
        context: Context,
        private val rxSchedulers: RxSchedulers
) : SettingsDataSource {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getAllSettings(): Single<AllSettings> =
            Single.fromCallable {
                // Every flag defaults to true, so when nothing has been saved yet, push,
                // vibration, sound and LED all read as enabled.
                val isPushEnabled = prefs.getBoolean(IS_PUSH_ENABLED, true)
                val isVibrationEnabled = prefs.getBoolean(IS_VIBRATION_ENABLED, true)
                val isSoundEnabled = prefs.getBoolean(IS_SOUND_ENABLED, true)
                val isLEDEnabled = prefs.getBoolean(IS_LED_ENABLED, true)
                // A missing key yields an empty set. The set returned by getStringSet must not be
                // modified, so it is copied into a new mutable set before being handed to
                // AllSettings.
                val blockedChatsForNotifications =
                        (prefs.getStringSet(BLOCKED_CHATS_FOR_NOTIFICATIONS, mutableSetOf<String>()) as Set<String>).toMutableSet()
                AllSettings(
                        isPushEnabled,
                        isVibrationEnabled,
                        isSoundEnabled,
                        isLEDEnabled,
                        blockedChatsForNotifications
                )
            }
                    .subscribeOn(rxSchedulers.io)

    override fun setAllSettings(allSettings: AllSettings): Completable = Completable.fromAction {
        // commit writes synchronously, which fits because this action already runs on the io
        // scheduler. Its boolean result is not checked.
        prefs.edit()
                .putBoolean(IS_PUSH_ENABLED, allSettings.isPushEnabled)
                .putBoolean(IS_VIBRATION_ENABLED, allSettings.isVibrationEnabled)
                .putBoolean(IS_SOUND_ENABLED, allSettings.isSoundEnabled)
                .putBoolean(IS_LED_ENABLED, allSettings.isLEDEnabled)
                .putStringSet(BLOCKED_CHATS_FOR_NOTIFICATIONS, allSettings.blockedChatsForNotifications)
                .commit()
    }
            .subscribeOn(rxSchedulers.io)

    /**
     * Keys shared by the read and write paths. Renaming one leaves values stored under the old key
     * unread.
     */
    private companion object {
        const val IS_PUSH_ENABLED = "settings.is_push_enabled"
        const val IS_VIBRATION_ENABLED = "settings.is_vibration_enabled"
        const val IS_SOUND_ENABLED = "settings.is_sound_enabled"
        const val IS_LED_ENABLED = "settings.is_led_enabled"
        const val BLOCKED_CHATS_FOR_NOTIFICATIONS = "settings.blocked_chats_for_notifications"
    }
}
