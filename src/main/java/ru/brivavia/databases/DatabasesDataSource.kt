/*
 * Contract for checking stored content and destroying it asynchronously.
 */
package ru.brivavia.databases

import io.reactivex.Completable

interface DatabasesDataSource {

    fun isContentAvailable(): Boolean

    fun completeDestroy(): Completable
}
