/*
 * Turns the source's build date into BuildInfo and ignores its params. fromCallable defers the
 * work until subscription, and blockingGet then waits for the date on the subscribing thread.
 */
package ru.brivavia.about

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetBuildInfo(private val buildInfoDataSource: BuildInfoDataSource) : SingleUseCase<BuildInfo, Void?>() {

    override fun execute(params: Void?): Single<BuildInfo> {
        return Single.fromCallable {
            val date = buildInfoDataSource.buildDate
            BuildInfo(date.blockingGet())
        }
    }
}
