/*
 * Contract for reading and storing the last chosen feed id.
 */
package ru.brivavia.feed

import io.reactivex.Completable
import io.reactivex.Single

interface LastChosenFeedSource {
    fun getLastChosenFeed(default: Int): Single<Int>
    fun saveLastChosenFeed(id: Int): Completable
}
