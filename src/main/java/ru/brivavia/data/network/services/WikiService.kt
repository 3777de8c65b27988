package ru.brivavia.data.network.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import ru.brivavia.network.response.files.WikiObjectResponse

/**
 * wikiId fills the {id} path segment. For example, 42 requests api/v2/wiki/by_id/42.
 */
interface WikiService {

    /**
     * Получение информации о wiki
     *
     * @param wikiId Id wiki
     *
     * @return WikiObjectResponse Информация о wiki
     */
    @GET("api/v2/wiki/by_id/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getWiki(@Path("id") wikiId: Long): Single<WikiObjectResponse>
}
