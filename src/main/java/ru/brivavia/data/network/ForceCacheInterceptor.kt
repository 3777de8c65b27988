/*
 * OkHttp interceptor that handles each request when the device is offline: it switches the request
 * to FORCE_CACHE and calls the callback before proceeding. On a cache miss, OkHttp answers a
 * forced-cache request with a 504.
 */
package ru.brivavia.data.network

import android.annotation.SuppressLint
import android.content.Context
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

class ForceCacheInterceptor(
        val context: Context,
        val notifyLoadingFromCache: () -> Unit
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response =
            with(chain.request().newBuilder()) {
                if (checkIfLoadingFromCache()) {
                    cacheControl(CacheControl.FORCE_CACHE)
                    notifyLoadingFromCache()
                }
                chain.proceed(build())
            }

    @SuppressLint("MissingPermission")
    private fun checkIfLoadingFromCache(): Boolean =
            RestApi.connectivityManager.activeNetworkInfo.run { this == null || !this.isConnectedOrConnecting }
}
