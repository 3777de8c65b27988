/*
 * Fetches an app description by its alias on the io scheduler and unwraps the data field.
 */
package ru.brivavia.data.app

import io.reactivex.Single

import ru.brivavia.app.AppDataSource
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.AppService
import ru.brivavia.network.response.app.App

class AppRepository(private val rxSchedulers: RxSchedulers) : AppDataSource {

	private val appService = RestApi.createService(AppService::class.java)

	/**
	 * Unlike the other repositories, this call is not passed through RestApi.prepareRequest; the
	 * raw Retrofit Single is used as is.
	 */
	override fun getAppByAlias(id: String): Single<App> {
		return appService.getAppByAlias(id)
				.subscribeOn(rxSchedulers.io)
				.map { it.data }
	}

}
