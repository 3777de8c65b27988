/*
 * Contract to download state and to read it, online or offline.
 */
package ru.brivavia.users

import io.reactivex.Completable
import io.reactivex.Single

interface StateDataSource {
    fun downloadState(): Completable
    fun getState(): Single<State>
    fun getOfflineState(): Single<State>
}
