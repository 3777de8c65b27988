/*
 * Builds one shared Retrofit instance over an OkHttp client assembled from injected interceptors,
 * and turns failed server replies in Rx Single requests into errors. init must run first, because
 * createService, returnCurrentClient and prepareRequest read lateinit fields that throw until init
 * sets them. prepareRequest adds a transformer that passes successful BaseResponse values through
 * and maps the rest to CaptchaError or ServerError.
 */
package ru.brivavia.data.network

import android.content.Context
import android.net.ConnectivityManager
import io.reactivex.Single
import io.reactivex.SingleTransformer
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.brivavia.R
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.getError

object RestApi {
    private lateinit var retrofit: Retrofit
    private lateinit var retrofitBuilder: Retrofit.Builder
    lateinit var httpClient: OkHttpClient
    lateinit var connectivityManager: ConnectivityManager
    private var noConnectionMessage: String? = null

    /**
     * Shared by every request through an unchecked cast, so the element must really be a
     * BaseResponse at runtime. Otherwise the flatMap lambda fails with a ClassCastException.
     */
    private val ERROR_VALIDATION = SingleTransformer<BaseResponse, Any> { observable: Single<BaseResponse> ->
        observable.flatMap { response: BaseResponse ->
            if (response.isSuccessful()) {
                Single.just<Any>(response)
            } else {
                // The failure arrives through onError rather than as a value, so subscribers
                // handle server errors and network errors the same way.
                Single.error(mapResponseToError(response))
            }
        }
    }

    fun init(context: Context,
             networkSettings: NetworkSettings,
             requestTokenInterceptor: RequestTokenInterceptor,
             obsoleteTokenInterceptor: ObsoleteTokenInterceptor,
             changeableBaseUrlInterceptor: ChangeableBaseUrlInterceptor,
             policyAcceptedInterceptor: PolicyAcceptedInterceptor,
             httpClientProvider: HttpClientProvider,
             loggingInterceptor: HttpLoggingInterceptor,
             forceCacheInterceptor: ForceCacheInterceptor,
             sslCerificateInterceptor: SslCertificateInterceptor) {
        // Host overrides go into the interceptor before the client is built, and only when
        // networkSettings supplies them.
        networkSettings.baseUrl?.let {
            changeableBaseUrlInterceptor.setHost(it)
        }
        networkSettings.apiUrl?.let {
            changeableBaseUrlInterceptor.setApiHost(it)
        }
        /** Create okHttp client (default for all). */
        httpClient = httpClientProvider.getHttpClient(context, requestTokenInterceptor, obsoleteTokenInterceptor,
                changeableBaseUrlInterceptor, policyAcceptedInterceptor, loggingInterceptor, forceCacheInterceptor,
                sslCerificateInterceptor)
        // Retrofit's base URL depends on the package name alone, not on networkSettings.
        val baseCoreUrl: String = NetworkSettings.Connection.getBaseCoreUrl(context.packageName)
        /** Create default Retrofit Builder and Retrofit builders. */
        retrofitBuilder = Retrofit.Builder()
                .baseUrl(baseCoreUrl)
                .client(httpClient)
                .validateEagerly(false)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        // Services from createService use this client and these converters.
        retrofit = retrofitBuilder.build()
        noConnectionMessage = context.getString(R.string.data_request_error_message)
        // Public so callers can check connectivity after init.
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun returnCurrentClient(): OkHttpClient {
        return httpClient
    }

    fun <S> createService(serviceClass: Class<S>): S {
        return retrofit.create(serviceClass)
    }

    /**
     * When validateResponse is false, the Single comes back unchanged and unsuccessful responses
     * reach the subscriber as ordinary values.
     */
    fun <T> prepareRequest(request: Single<T>, validateResponse: Boolean = true): Single<T> {
        var preparedRequest = request
        if (validateResponse) {
            preparedRequest = preparedRequest.compose(validateResponse<T>())
        }
        return preparedRequest
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> validateResponse(): SingleTransformer<T, T> {
        // The generic type is erased, so this cast itself never fails; any mismatch shows up
        // later, inside the transformer.
        return ERROR_VALIDATION as SingleTransformer<T, T>
    }

    /**
     * A reply whose error is "captcha_required" with messages {"url": u} becomes CaptchaError(u).
     * The !! throws if messages is null, and a missing "url" key passes null. Every other error
     * takes its code and texts from getError.
     */
    private fun mapResponseToError(response: BaseResponse): RuntimeException {
        if (response.error == "captcha_required")  {
            return CaptchaError(response.messages!!["url"])
        }
        val responseError = response.getError()
        val error = responseError.errorCode
        val strings = responseError.messages
        return ServerError(error, strings)

    }

    interface HttpClientProvider {
        fun getHttpClient(context: Context, requestTokenInterceptor: RequestTokenInterceptor,
                          obsoleteTokenInterceptor: ObsoleteTokenInterceptor,
                          changeableBaseUrlInterceptor: ChangeableBaseUrlInterceptor,
                          policyAcceptedInterceptor: PolicyAcceptedInterceptor,
                          loggingInterceptor: HttpLoggingInterceptor, forceCacheInterceptor: ForceCacheInterceptor,
                          sslCerificateInterceptor: SslCertificateInterceptor): OkHttpClient
    }
}
