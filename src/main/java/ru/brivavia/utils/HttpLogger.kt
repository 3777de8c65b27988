package ru.brivavia.utils

import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

/**
 * Sends OkHttp's request and response lines to Timber under the "OkHttp" tag.
 */
class HttpLogger : HttpLoggingInterceptor.Logger {

    override fun log(message: String) {
        // Debug priority on purpose: ServerLoggingTree skips debug entries, so logging a request
        // never starts another request to the log server.
        Timber.tag(TAG).d(message)
    }

    companion object {
        private const val TAG = "OkHttp"
    }
}
