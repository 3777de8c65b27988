package ru.brivavia.data.network.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import ru.brivavia.network.response.topics.TopicsResponse

/**
 * Retrofit URL-encodes searchText into search_text, so callers pass spaces and Cyrillic text
 * unescaped.
 */
interface TopicsService {

    /**
     * Поиск по тегу
     *
     * @param searchText Текст для поиска тега
     *
     * @return TopicsResponse Найденные теги
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/topics/autocomplete")
    fun search(@Query("search_text") searchText: String): Single<TopicsResponse>
}
