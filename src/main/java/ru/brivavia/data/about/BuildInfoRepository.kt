/*
 * Reports the build timestamp from the generated build config, read only when the Single is
 * subscribed.
 */
package ru.brivavia.data.about

import io.reactivex.Single

import ru.brivavia.about.BuildInfoDataSource
import ru.brivavia.BuildConfig

class BuildInfoRepository : BuildInfoDataSource {

	override val buildDate: Single<Long>
		get() = Single.fromCallable {
			BuildConfig.TIMESTAMP
		}

}
