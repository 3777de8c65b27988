/*
 * Resolves which companion messenger app belongs to the host app, checks whether it is installed,
 * and keeps the messenger's push summary in default shared preferences as Gson JSON. Saving a
 * summary also pushes its count synchronously to every listener that observeUnreadCount has
 * registered. Unread-count streams therefore get values only from saveMessengerPushes calls on
 * this same instance. Reads go through getMessengerPushes, which parses a zero-count default when
 * the stored value is missing or very short.
 */
package ru.brivavia.data.messenger

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.CopyOnWriteArrayList
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.messenger.MessengerDataSource
import ru.brivavia.messenger.SavedPushes
import timber.log.Timber

class MessengerRepository(private val context: Context,
                          private val gson: Gson,
                          private val rxSchedulers: RxSchedulers,
                          private val networkSettings: NetworkSettings) : MessengerDataSource {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    companion object {
        private const val MESSENGER_PACKAGE_TEAM = "ru.team.chat"
        private const val MESSENGER_PACKAGE_MARKA = "ru.marka.chat"
        private const val MESSENGER_PACKAGE_BRIVAVIA = "ru.brivavia.data.chat"
        private const val MESSENGER_PACKAGE_ULEY = "ru.uley.chat"

        // Picks the messenger package from the host app's package name; unknown hosts fall back to
        // the brivavia chat package.
        fun getMessengerPackage(context: Context, networkSettings: NetworkSettings): String =
                when (context.packageName) {
                    "ru.team" -> MESSENGER_PACKAGE_TEAM
                    "ru.marka" -> MESSENGER_PACKAGE_MARKA
                    "ru.uley" -> MESSENGER_PACKAGE_ULEY
                    "ru.kingdom" -> MESSENGER_PACKAGE_BRIVAVIA
                    "ru.brivavia" -> if (networkSettings.apiUrl != null)
                        // For "ru.brivavia", any configured apiUrl switches to the worksapp
                        // messenger.
                        MESSENGER_PACKAGE_WORKSAPP else MESSENGER_PACKAGE_BRIVAVIA
                    else -> MESSENGER_PACKAGE_BRIVAVIA
                }

        const val SAVED_PUSHES = "Repository.Messenger.Saved_Pushes"
        const val MESSENGER_PACKAGE_WORKSAPP = "ru.worksapp.chat"
    }

    /**
     * Thread-safe list, so subscriptions can add or remove listeners while saveMessengerPushes is
     * iterating over it.
     */
    private val countListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    override fun isMessengerInstalled(): Single<Boolean> = Single.fromCallable {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // maps to false.
            context.packageManager.getPackageInfo(getMessengerPackage(context, networkSettings), PackageManager.GET_ACTIVITIES)
            true
        } catch (ignored: PackageManager.NameNotFoundException) {
            false
        }
    }.subscribeOn(rxSchedulers.computation)

    override fun getMessengerPackage() = Single.just(getMessengerPackage(context, networkSettings))
            .subscribeOn(rxSchedulers.io)

    override fun saveMessengerPushes(savedPushes: SavedPushes?): Completable {
        Timber.i("saveMessengerPushes count: ${savedPushes?.count}")
        // Listeners get the count when this method is called, before the returned Completable is
        // subscribed, and a null summary reports 0.
        countListeners.forEach { listener -> listener(savedPushes?.count ?: 0) }
        return Completable.fromCallable {
            // A null summary is stored as the JSON empty string, two characters long, which
            // getMessengerPushes later replaces with the default.
            prefs.edit().putString(SAVED_PUSHES, gson.toJson(savedPushes ?: "")).commit()
        }
    }

    /**
     * Each subscriber gets its own listener, which is removed on dispose, and no initial value is
     * emitted.
     */
    override fun observeUnreadCount(): Observable<Int> = Observable.create { emitter ->
        val listener: (Int) -> Unit = { count -> emitter.onNext(count) }
        countListeners.add(listener)
        emitter.setCancellable { countListeners.remove(listener) }
    }

    override fun getMessengerPushes(): Single<SavedPushes> {
        return Single.fromCallable {
            val default = "{count: 0}"
            var savePushes = prefs.getString(SAVED_PUSHES, default)
            // Any stored value shorter than 10 characters, such as the two-character empty-string
            // JSON, counts as missing; the default is exactly 10 characters, so it passes.
            if (savePushes != null && savePushes.length < 10) {
                savePushes = default
            }
            Timber.i("Saved pushes: $savePushes")
            gson.fromJson(savePushes, SavedPushes::class.java)
        }.subscribeOn(rxSchedulers.computation)
    }
}
