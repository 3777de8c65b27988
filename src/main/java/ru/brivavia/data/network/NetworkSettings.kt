package ru.brivavia.data.network

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import timber.log.Timber

/**
 * Доступ к настройкам подключения<br>
 */
class NetworkSettings(context: Context) {

    /**
     * Default preferences file of the given context; every stored key is named in the companion
     * object.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Listeners are called synchronously on the setter's thread, in the order they were added; no
     * method here removes them.
     */
    private val baseUrlObservers = mutableListOf<(String?) -> Unit>()
    private val apiUrlObservers = mutableListOf<(String?) -> Unit>()

    fun listenForBaseUrlChanges(listener: (String?) -> Unit) {
        baseUrlObservers.add(listener)
    }

    fun listenForApiUrlChanges(listener: (String?) -> Unit) {
        apiUrlObservers.add(listener)
    }

    var apiUrl: String?
        get() = secureUrl(prefs.getString(PREFS_API_URL, null))
        set(value) {
            var netAdress = value

            // Адрес всегда сохраняется с завершающим слэшем
            if (netAdress != null && !netAdress.endsWith("/")) {
                // The recursive call does the saving and notifying, so the return stops this outer
                // call from doing both a second time.
                apiUrl = "$netAdress/"
                return
            }

            val securedUrl = secureUrl(value)
            Timber.i("SecuredUrl: $securedUrl")

            // apply() updates the in-memory value at once and writes to disk in the background, so
            // the getter sees the new address right away.
            prefs.edit()
                .putString(PREFS_API_URL, securedUrl)
                .apply()

            // Listeners run after the value is stored, so a listener that reads apiUrl gets the
            // new address.
            for (listener in apiUrlObservers) {
                Timber.i("Notified apiUrlObserver")
                listener(securedUrl)
            }
        }

    /**
     * Same steps as apiUrl, but with its own key and its own listener list.
     */
    var baseUrl: String?
        get() = secureUrl(prefs.getString(PREFS_BASE_URL, null))
        set(value) {
            var netAdress = value

            // Адрес всегда сохраняется с завершающим слэшем
            if (netAdress != null && !netAdress.endsWith("/")) {
                baseUrl = "$netAdress/"
                return
            }

            val securedUrl = secureUrl(value)
            Timber.i("SecuredUrl: $securedUrl")

            prefs.edit()
                .putString(PREFS_BASE_URL, securedUrl)
                .apply()

            for (listener in baseUrlObservers) {
                Timber.i("Notified baseUrlObserver")
                listener(securedUrl)
            }
        }

    /**
     * commit() writes to disk before returning; RequestTokenInterceptor sets this to null when an
     * auth token also exists.
     */
    var limitedToken: String?
        get() = prefs.getString(LIMITED_TOKEN, null)
        set(value) {
            prefs.edit().putString(LIMITED_TOKEN, value).commit()
        }


    var authToken: String?
        get() = prefs.getString(AUTH_TOKEN, null)
        set(value) {
            prefs.edit().putString(AUTH_TOKEN, value).commit()
        }

    /**
     * Преобразует ссылку, заменяя небезопасный HTTP-протокол на HTTPS
     */
    private fun secureUrl(url: String?): String? {
        return url?.replace("http://", "https://")
    }

    object Connection {
        const val PUBLIC_TEST_URL = "https://public.product.example/net_home/"
        const val PUBLIC_TEST_PHONE = "+79990000000"
        private const val BASE_CORE_URL_DEV_BRIVAVIA = "https://core.product-test.example/net_home/"
        private const val BASE_CORE_URL_DEV_TEAM = "https://portal.client-t.example/net_home/"
        private const val BASE_CORE_URL_DEV_MARKA = "https://portal.client-m.example/net_home/"
        private const val BASE_CORE_URL_DEV_KINGDOM = "https://client-k.product.example/net_home/"
        private const val BASE_CORE_URL_DEV_ATON = "https://trunk.product-test.example/net_home/"
        private const val BASE_CORE_URL_DEV_CHERKIZOVO = "https://trunk.product-test.example/net_home/"
        private const val BASE_CORE_URL_DEV_ULEY = "https://portal.client-u.example/net_home/"

        private const val BASE_CORE_URL_PROD_BRIVAVIA = "https://core.product.example/net_home/"
        private const val BASE_CORE_URL_PROD_TEAM = "https://portal.client-t.example/net_home/"
        private const val BASE_CORE_URL_PROD_MARKA = "https://portal.client-m.example/net_home/"
        private const val BASE_CORE_URL_PROD_KINGDOM = "https://client-k.product.example/net_home/"
        private const val BASE_CORE_URL_PROD_ATON = "https://portal.client-a.example/net_home/"
        private const val BASE_CORE_URL_PROD_CHERKIZOVO = "https://portal.client-c.example/net_home/"
        private const val BASE_CORE_URL_PROD_ULEY = "https://portal.client-u.example/net_home/"

        /**
         * An unknown package name falls back to the BRIVAVIA production address.
         */
        fun getBaseCoreUrl(packageName: String) = when (packageName) {
            "ru.brivavia" -> BASE_CORE_URL_PROD_BRIVAVIA
            "ru.marka" -> BASE_CORE_URL_PROD_MARKA
            "ru.team" -> BASE_CORE_URL_PROD_TEAM
            "ru.kingdom" -> BASE_CORE_URL_PROD_KINGDOM
            "ru.aton" -> BASE_CORE_URL_PROD_ATON
            "ru.cherkizovo" -> BASE_CORE_URL_PROD_CHERKIZOVO
            "ru.uley" -> BASE_CORE_URL_PROD_ULEY
            else -> BASE_CORE_URL_PROD_BRIVAVIA
        }

        /**
         * True only for "ru.brivavia".
         */
        fun withNetworkField(packageName: String) = when (packageName) {
            "ru.brivavia" -> true
            else -> false
        }

        /**
         * Both timeouts are given in seconds; OkHttpClientProvider passes them with
         * TimeUnit.SECONDS.
         */
        const val CONNECTION_TIMEOUT = 30L
        const val READ_TIMEOUT = 30L
    }


    /**
     * Preference key names; renaming one would make values already saved under the old name
     * unreadable.
     */
    companion object {
        @Deprecated("Use not deprecated depending functions") const val PREFS_API_URL =
            "PREFS_API_URL"
        @Deprecated("Use not deprecated depending functions") const val PREFS_BASE_URL =
            "PREFS_BASE_URL"
        @Deprecated("Use not deprecated depending functions") const val LIMITED_TOKEN =
            "LIMITED_TOKEN"
        @Deprecated("Use not deprecated depending functions") const val AUTH_TOKEN =
            "AUTH_TOKEN"
    }

}
