/*
 * Sets the OAuth Authorization header on requests sent to the app's own server. For each request
 * it picks a token, preferring the auth token and falling back to the limited token. When both
 * tokens exist, it clears the stored limited token. The header is added only when the request URL
 * lies under the stored API or base address, or when neither address is set. Other requests lose
 * any Authorization header. The CUSTOM_TOKEN_KEY marker header is removed in both cases.
 */
package ru.brivavia.data.network

import android.text.TextUtils

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

/**
 * OkHttp-interceptor to set auth token to the required requests
 */
class RequestTokenInterceptor(
        private val settings: NetworkSettings
) : Interceptor {

    /**
     * Read only by the log line in checkWhichToUse and by initPreviouslyUsedAuthToken.
     */
    private var previouslyUsedAuthToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val original: Request = chain.request()

        val noAuthHeaderValue = original.header(NEED_TOKEN_HEADER)

        // Example: on the first call with auth token "abc" this becomes "abc"; on later calls it
        // is non-null, so it becomes " ".
        previouslyUsedAuthToken = initPreviouslyUsedAuthToken()

        // May write to settings: clears the limited token when an auth token is also present.
        val tokenToUse = checkWhichToUse(settings.authToken, settings.limitedToken) // Auth token set or was forced to limited

        val requestBuilder = original.newBuilder()
        if (checkNetAddress(original.url.toString())) {
            requestBuilder
                .removeHeader(NEED_TOKEN_HEADER)
            // With no token, no header is added, but an Authorization header already on the
            // request is kept; addHeader adds a value and does not replace one.
            if (tokenToUse != null) {
                requestBuilder.addHeader(AUTH_HEADER, "OAuth $tokenToUse")
            }
        } else {
            // A caller-set Authorization header is also dropped here, so tokens are not sent to
            // other hosts.
            requestBuilder
                .removeHeader(NEED_TOKEN_HEADER)
                .removeHeader(AUTH_HEADER)
        }

        return chain.proceed(requestBuilder.build())
    }

    private fun checkNetAddress(url: String): Boolean {
        val apiUrl = settings.apiUrl
        val baseUrl = settings.baseUrl
        // With no address configured, every request URL counts as the app's own and gets the
        // token.
        if (apiUrl == null && baseUrl == null) return true
        // A URL that cannot be parsed is treated as foreign, so its Authorization header is
        // stripped.
        val requestUrl = url.toHttpUrlOrNull() ?: return false
        return when {
            apiUrl != null && baseUrl != null ->
                isUnder(requestUrl, apiUrl) || isUnder(requestUrl, baseUrl)
            baseUrl != null -> isUnder(requestUrl, baseUrl)
            apiUrl != null -> isUnder(requestUrl, apiUrl)
            else -> true
        }
    }

    private fun isUnder(requestUrl: HttpUrl, prefix: String): Boolean {
        val prefixUrl = prefix.toHttpUrlOrNull() ?: return false
        return requestUrl.scheme == prefixUrl.scheme &&
            requestUrl.host == prefixUrl.host &&
            requestUrl.port == prefixUrl.port &&
            requestUrl.encodedPath.startsWith(prefixUrl.encodedPath)
    }

    /**
     * base logic for choose which valid Auth headers to use
     */
    private fun checkWhichToUse(authToken: String?, limitedToken: String?) : String? {
        Timber.d("Auth token: ${emptyChecked(authToken)}")
        Timber.d("Previous auth token: ${emptyChecked(previouslyUsedAuthToken)}")
        var whichToUse = authToken
        // Trace: auth null and limited "L" gives "L"; auth "A" and limited "L" gives "A" and
        // erases "L"; limited null gives the auth value, possibly null.
        if (limitedToken != null) {
            Timber.d("Limited token: ${emptyChecked(limitedToken)}")
            whichToUse = if (authToken == null) {
                limitedToken
            } else {
                // Synchronous commit() on the request thread; later requests see no limited token.
                settings.limitedToken = null
                authToken
            }
        }
        return whichToUse
    }

    /**
     * Describes a token for the log without revealing its value
     */
    private fun emptyChecked(token: String?) : String {
        // Logs only whether the token is null, empty or present, never its value.
        return when {
            token != null -> if (TextUtils.isEmpty(token)) "empty token" else "present token"
            else -> "null token"
        }
    }

    // Now previously used token defined as initial or empty
    private fun initPreviouslyUsedAuthToken() : String? {
        return when (previouslyUsedAuthToken == null && settings.authToken != null) {
            true -> settings.authToken
            false -> " "
         }
    }

    companion object {
        const val AUTH_HEADER = "Authorization"
        /**
         * The *_FLAG constants combine a header name and value in "name:value" form.
         */
        const val NEED_TOKEN_HEADER = "CUSTOM_TOKEN_KEY"
        const val DO_NOT_CHANGE_BASE_HEADER = "DO_NOT_CHANGE_BASE_HEADER"
        const val VALUE = "DUMB_VALUE"
        const val NEED_TOKEN_FLAG = "$NEED_TOKEN_HEADER:$VALUE"
        const val DO_NOT_CHANGE_BASE_FLAG = "$DO_NOT_CHANGE_BASE_HEADER:$VALUE"
    }
}
