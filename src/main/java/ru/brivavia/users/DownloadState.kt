/*
 * A Completable use case with no parameters that only forwards to StateDataSource.downloadState.
 */
package ru.brivavia.users

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class DownloadState(private val stateDataSource: StateDataSource) : CompletableUseCase<Void?>() {

    override fun execute(params: Void?): Completable = stateDataSource.downloadState()
}
