package ru.brivavia.data.network.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import ru.brivavia.network.response.search.SearchResultsResponse

/**
 * Both query parameters are always sent. An empty text is sent as an empty autocomplete_text value
 * rather than left out of the URL.
 */
interface SearchService {

    /**
     * Поиск
     *
     * @param text Текст строки поиска
     * @param filter Категория
     *
     * @return Результаты поиска
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/search/autocomplete")
    fun getSearchResults(@Query("autocomplete_text") text: String,
                         @Query("default_filter") filter: String?): Single<SearchResultsResponse>
}
