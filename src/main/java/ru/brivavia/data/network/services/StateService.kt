/*
 * Declares a Retrofit GET endpoint for the current state that sends a fixed header and delivers
 * the parsed StateResponse once through an RxJava Single.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import ru.brivavia.network.response.state.StateResponse

interface StateService {

    /**
     * Получение текущего состояния
     *
     * @return StateResponse
     */
    @GET("api/v3/state/get")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getState(): Single<StateResponse>
}
