/*
 * Resolves group, user and file aliases through the REST alias endpoints and reduces each response
 * to the numeric id or the file info the caller needs. Each call passes the Retrofit Single
 * through RestApi.prepareRequest before unwrapping it. No subscribeOn is applied here, so the
 * subscriber chooses the scheduler.
 */
package ru.brivavia.data.alias

import io.reactivex.Single

import ru.brivavia.aliases.AliasNetworkGateway
import ru.brivavia.aliases.FileAlias
import ru.brivavia.data.network.RestApi

class AliasRepository : AliasNetworkGateway {
	private val aliasService = RestApi.createService(AliasService::class.java)

	override fun getGroupAlias(name: String): Single<Long> {
		return RestApi.prepareRequest(
				aliasService.getGroupAlias(name)
		)
				.map { it.group }
				.map { it.id }
	}

	override fun getDudeAlias(name: String): Single<Long> {
		return RestApi.prepareRequest(
				aliasService.getDudeAlias(name)
		)
				.map { it.user }
				.map { it.id }
	}

	override fun getFileAlias(name: String): Single<FileAlias> {
		return RestApi.prepareRequest(
				aliasService.getFileAlias(name)
		)
				.map { it.fileInfo }
	}

}
