package ru.brivavia.data.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

import ru.brivavia.app.BuildConfig

import timber.log.Timber

/**
 * OkHttp-интерсептор, перенаправляющий запросы с адреса по умолчанию (Retrofit собирается с ним)
 * на адрес сети пользователя, а запросы чата - на адрес API
 */
class ChangeableBaseUrlInterceptor(settings: NetworkSettings) : Interceptor {

    /**
     * The address Retrofit is built with: the same package-default address as in RestApi.init.
     */
    private val defaultBaseUrl: HttpUrl = NetworkSettings.Connection.getBaseCoreUrl(BuildConfig.APPLICATION_ID).toHttpUrlOrNull()!!

    // Written from the settings' listeners, read on OkHttp threads.
    @Volatile
    private var host: HttpUrl? = null
    @Volatile
    private var apiHost: HttpUrl? = null

    init {
        // The addresses saved by an earlier run apply from the start; the settings' setters call
        // back with the secured value, or null when it was cleared.
        setHost(settings.baseUrl)
        setApiHost(settings.apiUrl)
        settings.listenForBaseUrlChanges { setHost(it) }
        settings.listenForApiUrlChanges { setApiHost(it) }
    }

    /**
     * A null or unparsable address leaves requests on the default address.
     */
    fun setHost(url: String?) {
        host = url?.toHttpUrlOrNull()
        Timber.i("Base host: $host")
    }

    fun setApiHost(url: String?) {
        apiHost = url?.toHttpUrlOrNull()
        Timber.i("Api host: $apiHost")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // The marker header is removed on both branches, so it never reaches the server.
        val builder = original.newBuilder().removeHeader(RequestTokenInterceptor.DO_NOT_CHANGE_BASE_HEADER)
        if (original.header(RequestTokenInterceptor.DO_NOT_CHANGE_BASE_HEADER) == null) {
            changeUrl(original.url)?.let { builder.url(it) }
        }
        return chain.proceed(builder.build())
    }

    /**
     * Returns the request address moved onto the user's hosts, or null when it stays as it is:
     * e.g. "https://default/net_home/api/v3/state/get" with the base "https://net.example/home/"
     * becomes "https://net.example/home/api/v3/state/get". Absolute addresses the server gave
     * (load_more_url and the like) are left alone.
     */
    private fun changeUrl(url: HttpUrl): HttpUrl? {
        if (url.scheme != defaultBaseUrl.scheme || url.host != defaultBaseUrl.host ||
                url.port != defaultBaseUrl.port || !url.encodedPath.startsWith(defaultBaseUrl.encodedPath)) {
            return null
        }
        val relativePath = url.encodedPath.removePrefix(defaultBaseUrl.encodedPath)
        // Without an API address the chat goes to the base address, like everything else.
        val target = (if (isChatPath(relativePath)) apiHost ?: host else host) ?: return null
        return target.newBuilder()
                .encodedPath(target.encodedPath + relativePath)
                .encodedQuery(url.encodedQuery)
                .build()
    }

    private fun isChatPath(relativePath: String) = CHAT_PATHS.any { relativePath.startsWith(it) }

    companion object {
        /**
         * The chat's REST paths, which the API host serves.
         */
        private val CHAT_PATHS = listOf("api/privatemessages/", "api/v1/chains/")
    }
}
