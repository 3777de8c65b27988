/*
 * An exception that carries a server error type and an optional map of message texts. It picks a
 * readable message: the "default" entry first, then any entry, then the type itself.
 */
package ru.brivavia.data.network

import android.text.TextUtils
import java.util.Collections

class ServerError (val errorType: String, private val messages: Map<String, String>?) : RuntimeException() {

    constructor(errorType: String, defaultMessage: String) :
            this(errorType, Collections.singletonMap("default", defaultMessage)) { }

    override val message: String?
        get() {
            // When messages is null, getMessage returns errorType, so the message is the type.
            val msg = getMessage(DEFAULT_KEY)
            if (!TextUtils.isEmpty(msg)) {
                return msg
            }
            else if (messages != null && !messages.isEmpty()) {
                // With no non-empty "default" entry, the first entry in iteration order wins; for
                // example, {"email": "bad"} gives "bad".
                for (entry in messages.entries) {
                    return entry.value
                }
            }
            // Reached when messages is empty or all lookups above gave nothing.
            return errorType
        }

    fun getMessage(key: String): String? {
        // A null map yields errorType for any key, while a map without the key yields null.
        return if (messages == null) errorType else messages[key]
    }

    companion object {
        private const val DEFAULT_KEY = "default"
    }
}
