/*
 * Shows a rate-the-app dialog and decides when it may appear again. The last-shown time, a rated
 * flag and a ban flag are kept in MainApp's default shared preferences. The companion holds them,
 * so every instance reads and writes the same state. Each write is a Completable that runs only
 * when subscribed. showPopupIfNeeded shows the dialog once the required gap has passed and the
 * user has not banned it.
 */
package ru.brivavia.main.popups

import android.app.AlertDialog
import android.content.Context
import com.amplitude.api.Amplitude
import io.reactivex.Completable
import java.util.Date
import org.jetbrains.anko.defaultSharedPreferences
import ru.brivavia.MainApp
import ru.brivavia.base.utils.ContextUtils
import ru.kingdom.R

class GooglePlayController(val context: Context) {

    private fun goToGooglePlay() {
        val appPackageName = context.packageName
        ContextUtils.openAppPageInGooglePlay(context, appPackageName)
    }

    fun show() {
        // The last-seen time is saved before the dialog appears, so every outcome, even dismissal,
        // restarts the gap. With no scheduler given, subscribe runs the synchronous commit on the
        // calling thread.
        saveLastSeen().subscribe()
        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.googleplay_title))
                .setMessage(context.getString(R.string.googleplay_description))
                .setPositiveButton(context.getString(R.string.googleplay_ok)) { _, _ ->
                    Amplitude.getInstance().logEvent("GooglePlayPopup: want to help")
                    goToGooglePlay()
                    // Rating does not ban the popup; it only lengthens the gap that
                    // checkIfWeShouldShow requires.
                    saveAsRated().subscribe()
                }
                .setNeutralButton(context.getString(R.string.googleplay_later)) { _, _ ->
                    Amplitude.getInstance().logEvent("GooglePlayPopup: pressed later")
                }
                .setNegativeButton(context.getString(R.string.googleplay_no)) { _, _ ->
                    Amplitude.getInstance().logEvent("GooglePlayPopup: banned popup")
                    // Once set, the ban flag makes checkIfWeShouldShow return false; no method
                    // here clears it.
                    banShowing().subscribe()
                }
                .show()
    }

    fun showPopupIfNeeded() {
        if (checkIfWeShouldShow())
            show()
    }

    companion object {

        private val LAST_SEEN_GOOGLE_PLAY_TIME = "LAST_SEEN_GOOGLE_PLAY_TIME"
        private val HAS_RATED_APP = "HAS_RATED_APP"
        private val IS_GOOGLE_PLAY_BANNED = "IS_GOOGLE_PLAY_BANNED"
        /**
         * One week in milliseconds, 604,800,000, which fits in Int before it is widened to Long.
         */
        private val LAST_SEEN_GOOGLE_PLAY_GAP: Long = 1000 * 60 * 60 * 24 * 7

        private val lastSeen: Long
            get() {
                val sp = MainApp.instance.defaultSharedPreferences
                // Returns 0 when the dialog has never been shown, so the elapsed time equals the
                // current epoch millis and the gap test passes on the first check.
                return sp.getLong(LAST_SEEN_GOOGLE_PLAY_TIME, 0)
            }

        private fun isBannedShowing(): Boolean {
            val sp = MainApp.instance.defaultSharedPreferences
            return sp.getBoolean(IS_GOOGLE_PLAY_BANNED, false)
        }

        private fun banShowing(): Completable {
            return Completable.fromCallable {
                val sp = MainApp.instance.defaultSharedPreferences
                sp.edit().putBoolean(IS_GOOGLE_PLAY_BANNED, true).commit()
            }
        }

        fun saveLastSeen(): Completable {
            return Completable.fromCallable {
                val sp = MainApp.instance.defaultSharedPreferences
                val now = Date().time
                sp.edit().putLong(LAST_SEEN_GOOGLE_PLAY_TIME, now).commit()
            }
        }

        private fun hasRatedApp(): Boolean {
            val sp = MainApp.instance.defaultSharedPreferences
            return sp.getBoolean(HAS_RATED_APP, false)
        }

        private fun saveAsRated(): Completable {
            return Completable.fromCallable {
                val sp = MainApp.instance.defaultSharedPreferences
                sp.edit().putBoolean(HAS_RATED_APP, true).commit()
            }
        }

        // Users who already rated the app are asked four times less often
        private fun checkIfWeShouldShow(): Boolean {
            // Example: last seen 10 days ago (864,000,000 ms). An unrated user passes the
            // 604,800,000 bound, so the dialog shows unless banned. A rated user faces
            // 2,419,200,000 (28 days), so it stays hidden.
            return (Date().time - lastSeen > if (hasRatedApp()) LAST_SEEN_GOOGLE_PLAY_GAP * 4 else LAST_SEEN_GOOGLE_PLAY_GAP) && !isBannedShowing()
        }
    }
}
