package ru.brivavia.data.about

import io.reactivex.Single

import ru.brivavia.about.BuildInfoDataSource
import ru.brivavia.data.BuildConfig

class BuildInfoRepository : BuildInfoDataSource {

	override fun getBuildDate(): Single<Long> {
		// Deferred: the compile-time timestamp is read only on subscribe.
		return Single.fromCallable {
			BuildConfig.TIMESTAMP
		}
	}

}
