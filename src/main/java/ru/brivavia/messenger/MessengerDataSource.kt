package ru.brivavia.messenger

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The companion messenger app: whether it is installed, its package, and the count of its pushes
 * saved here.
 */
interface MessengerDataSource {

    fun isMessengerInstalled(): Single<Boolean>

    fun getMessengerPackage(): Single<String>

    /**
     * Null clears the count.
     */
    fun saveMessengerPushes(savedPushes: SavedPushes?): Completable

    fun observeUnreadCount(): Observable<Int>

    fun getMessengerPushes(): Single<SavedPushes>
}
