package ru.brivavia.data.network

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

/**
 * OkHttp-интерсептор для контроля согласия юзера с PD и открытия экрана с агриментом,
 * если пользователь не согласен с политиками
 */
class PolicyAcceptedInterceptor(val openAgreement: () -> Unit) : Interceptor {

    /**
     * As an application interceptor it sees the final response, after redirects and cache.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        Timber.d("PolicyAcceptedInterceptor url: ${chain.request().url.host}")
        val response = chain.proceed(chain.request())

        // The match is exact and case-sensitive. A missing header does nothing, and the response
        // is returned either way.
        if (response.header(POLICY_ACCEPTED_HEADER) == VALUE_FALSE)
            openAgreement()

        return response
    }

    companion object {
        //Заголовок от бэкэнда о состоянии согласия пользователя с PD
        const val POLICY_ACCEPTED_HEADER = "Policy-Accepted"

        const val VALUE_FALSE = "false"
    }

}
