/*
 * Stores the id of the last chosen feed in the app's default shared preferences and reads it back,
 * each access wrapped in Rx so it runs on the io scheduler only once subscribed.
 */
package ru.brivavia.data.feed

import android.content.Context
import android.preference.PreferenceManager

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.data.RxSchedulers
import ru.brivavia.feed.LastChosenFeedSource

/**
 * Для запоминания последней выбранной ленты.
 *
 * @param context App context.
 * @param rxSchedulers RxSchedulers.
 */
class LastChosenFeedRepository(context: Context, private val rxSchedulers: RxSchedulers) : LastChosenFeedSource {
    private companion object {
        @Deprecated("Клиент не должен иметь доступа к аспекту хранения настроек")
        const val LAST_CHOSEN_FEED = "feed.last_chosen"
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * apply() queues the write asynchronously, so completion means the edit is in memory, not
     * necessarily on disk.
     */
    override fun saveLastChosenFeed(id: Int): Completable = Completable
        .fromCallable { prefs.edit().putInt(LAST_CHOSEN_FEED, id).apply() }
        .subscribeOn(rxSchedulers.io)

    /**
     * Returns defaultValue until an id was saved, e.g. getLastChosenFeed(0) gives 0 on first
     * launch.
     */
    override fun getLastChosenFeed(defaultValue: Int): Single<Int> = Single
        .fromCallable { prefs.getInt(LAST_CHOSEN_FEED, defaultValue) }
        .subscribeOn(rxSchedulers.io)
}
