/*
 * Logs each response's TLS handshake and peer certificates for debugging. It never changes the
 * request or the response, and it rethrows failures after logging them.
 */
package ru.brivavia.data.network

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class SslCertificateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response: Response
        response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Timber.d("<-- HTTP FAILED: $e")
            // Rethrowing keeps the failure visible to the callers of the chain; the interceptor
            // only records it.
            throw e
        }
        val handshake = response.handshake
        // OkHttp gives no handshake on connections without TLS, such as plain HTTP.
        if (handshake == null) {
            Timber.d("no handshake")
        } else {
            Timber.d("handshake success")
            val certificateList = handshake.peerCertificates
            if (certificateList.isEmpty()) {
                Timber.d("no peer certificates")
            } else {
                for (certificate in certificateList) {
                    // Logs every certificate in the peer chain, in the order the handshake gives
                    // them.
                    Timber.d(certificate.toString())
                }
            }
        }
        return response
    }
}
