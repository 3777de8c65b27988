package ru.brivavia.data.network

import java.net.HttpURLConnection

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

/**
 * Reports that the server no longer accepts the auth token: a 401 answer to a request that carried
 * it.
 */
class ObsoleteTokenInterceptor(val onTokenObsolete: () -> Unit) : Interceptor {

    /**
     * As a network interceptor it sees the request after RequestTokenInterceptor, so only
     * requests that really carried the token can report it obsolete. The response is returned
     * either way.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED &&
                request.header(RequestTokenInterceptor.AUTH_HEADER) != null) {
            Timber.i("Token is obsolete: ${request.url.encodedPath}")
            onTokenObsolete()
        }

        return response
    }
}
