/*
 * Builds the single OkHttp client used for REST calls: a disk cache in the app cache directory,
 * redirect following, 30-second connect and read timeouts, a fixed interceptor order and a
 * TLS-only connection spec. Application interceptors (base URL, policy, force-cache) run once per
 * call. Network interceptors (token, obsolete token, header redaction, logging) run for each
 * request that goes to the network, including redirects, and are skipped when a response comes
 * from the cache.
 */
package ru.brivavia.data.network

import android.content.Context

import java.util.Collections
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import ru.brivavia.data.network.NetworkSettings.Connection.CONNECTION_TIMEOUT
import ru.brivavia.data.network.NetworkSettings.Connection.READ_TIMEOUT

/**
 * Создаёт и настраивает внутренний OkHttp клиент.
 */
class OkHttpClientProvider : RestApi.HttpClientProvider {

    override fun getHttpClient(
        context: Context,
        requestTokenInterceptor: RequestTokenInterceptor,
        obsoleteTokenInterceptor: ObsoleteTokenInterceptor,
        changeableBaseUrlInterceptor: ChangeableBaseUrlInterceptor,
        policyAcceptedInterceptor: PolicyAcceptedInterceptor,
        loggingInterceptor: HttpLoggingInterceptor,
        forceCacheInterceptor: ForceCacheInterceptor,
        sslCerificateInterceptor: SslCertificateInterceptor
    ): OkHttpClient = OkHttpClient().newBuilder().apply {
        cache(Cache(context.cacheDir, CACHE_SIZE))
        followRedirects(true)
        connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
        readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
    }.let {
        // Interceptors of one kind run in the order they are added, so the base URL is rewritten
        // before the token interceptor checks the request host.
        it.addInterceptor(changeableBaseUrlInterceptor)
        it.addNetworkInterceptor(requestTokenInterceptor)
        it.addNetworkInterceptor(obsoleteTokenInterceptor)
        it.addInterceptor(policyAcceptedInterceptor)
        it.addInterceptor(forceCacheInterceptor)
        // Added before the logging interceptor, so the Authorization header is marked for
        // redaction before that request is logged.
        it.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Заголовок авторизации не попадает в лог
                loggingInterceptor.redactHeader(RequestTokenInterceptor.AUTH_HEADER)
                return chain.proceed(chain.request())
            }
        })
        it.addNetworkInterceptor(loggingInterceptor)
        it.connectionSpecs(getSpecifications())
        it.build()
    }

    private fun getSpecifications(): List<ConnectionSpec> = Collections.singletonList(ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_2)
        .cipherSuites(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA)
        .build()
    )

    companion object {
        // 40 × 1024 × 1024 = 41,943,040 bytes.
        const val CACHE_SIZE = 40L * 1024L * 1024L // 40 MiB
    }
}
