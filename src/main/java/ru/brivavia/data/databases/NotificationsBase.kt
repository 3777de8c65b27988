/*
 * Caches notifications in one Paper book, each stored under its id as a string, so a later save
 * with the same id replaces the earlier entry. Reads return up to the READING_LIMIT entries with
 * the largest ids, largest first. Save calls build Completables that run on the io scheduler,
 * while getResponse sets no scheduler and runs on the subscribing thread. completeDestroy wipes
 * the whole book.
 */
package ru.brivavia.data.databases

import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.notifications.Notification
import timber.log.Timber

class NotificationsBase : DatabasesDataSource {

    private val book = Paper.book(KEY)


    companion object {

        const val READING_LIMIT = 10

        const val KEY = "NOTIFICATIONS"
    }

    fun getResponse(): Single<List<Notification>> {

        return Single.fromCallable {

            var keys = book.allKeys

            // Ids hold no underscore, so the whole key is the sort key, compared as a number: "9"
            // sorts before "10".
            keys = keys.sortedBy {
                it.split("_")[0].toLong()
            }

            // Only the last READING_LIMIT entries are read, returned newest first
            val downIndex = if (keys.size <= READING_LIMIT) 0 else keys.size - READING_LIMIT

            val array = arrayListOf<Notification>()

            // With 13 keys, downIndex is 3, so indices 3 to 12 (the ten largest ids) are read, and
            // reversing them puts the largest id first.
            for (i in downIndex until keys.size) {

                array.add(book.read(keys[i]))
            }

            array.reverse()

            return@fromCallable array.toList()
        }

    }

    fun saveResponse(notifications: List<Notification>): Completable {

        Timber.i("Saving notifications response")

        return Completable.fromCallable {

            notifications.indices.forEach {
                saveSingleNotification(notifications[it])
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    fun saveNotification(notification: Notification): Completable {

        // Runs when the Completable is created, not when the write happens.
        Timber.i("Saved single notification")

        return Completable.fromCallable {

            saveSingleNotification(notification)

        }.observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
    }

    fun saveSingleNotification(notification: Notification) {

        val key = notification.id.toString()

        book.write(key, notification)
    }


    /**
     * Stays true from the first save until completeDestroy removes the book.
     */
    override fun isContentAvailable() = book.allKeys.size > 0

    override fun completeDestroy(): Completable = Completable.fromCallable {

        // Opens the same book as the book field, by the same name.
        Paper.book(KEY).destroy()
    }
}
