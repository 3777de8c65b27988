/*
 * Declares the Retrofit GET endpoints that look up a group or a user by alias, or a file link by
 * id; each returns a Single of the raw response.
 */
package ru.brivavia.data.alias

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

import ru.brivavia.network.response.FileAliasResponse
import ru.brivavia.network.response.group.GroupResponse
import ru.brivavia.network.response.user.UserResponse

interface AliasService {

	/**
	 * Each endpoint sends a fixed custom header, and the argument goes out as a query parameter
	 * that Retrofit leaves out when it is null.
	 */
	@GET("api/v3/groups/alias")
	@Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
	fun getGroupAlias(@Query("alias") alias: String?): Single<GroupResponse>

	@GET("api/v3/users/alias")
	@Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
	fun getDudeAlias(@Query("alias") alias: String?): Single<UserResponse>

	@GET("api/v3/files/GetLinkToFileById")
	@Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
	fun getFileAlias(@Query("id") alias: String?): Single<FileAliasResponse>

}
