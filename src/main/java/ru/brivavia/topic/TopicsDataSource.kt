/*
 * Contract for searching topics by a substring, returning the list as an RxJava Single.
 */
package ru.brivavia.topic

import io.reactivex.Single

interface TopicsDataSource {
    fun search(substring: String): Single<List<Topic>>
}
