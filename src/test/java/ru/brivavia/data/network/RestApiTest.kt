/*
 * Tests the OkHttp client that RestApi builds with the app's interceptors, sending raw requests
 * against the BackendStandIn server. Requests go to the package's default base URL, and reaching
 * the server relies on ChangeableBaseUrlInterceptor moving them to settings.baseUrl. Three
 * counters record the callbacks of ObsoleteTokenInterceptor, PolicyAcceptedInterceptor and
 * ForceCacheInterceptor. They start at 0 in every test because JUnit makes a new instance per
 * test.
 */
package ru.brivavia.data.network

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import okhttp3.CipherSuite
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.network.response.auth.AuthTokenResponse
import ru.brivavia.testing.BackendTestRunner
import ru.kingdom.standin.BackendStandIn

/**
 * RestApi's client, built by OkHttpClientProvider with the app's interceptors, against the backend
 * stand-in. Requests are written to the package's default base, as the services are.
 */
@RunWith(BackendTestRunner::class)
class RestApiTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = BackendStandIn.startOnce()
    private val settings = NetworkSettings(app)
    /**
     * The URL the services are written against, which the interceptor is expected to replace with
     * the server's.
     */
    private val defaultBase = NetworkSettings.Connection.getBaseCoreUrl(app.packageName)
    private var obsoleteCalls = 0
    private var agreementCalls = 0
    private var cacheCalls = 0

    @Before
    fun initRestApi() {
        settings.baseUrl = server.baseUrl
        RestApi.init(app, settings, RequestTokenInterceptor(settings), ObsoleteTokenInterceptor { obsoleteCalls++ },
            ChangeableBaseUrlInterceptor(settings), PolicyAcceptedInterceptor { agreementCalls++ }, OkHttpClientProvider(),
            HttpLoggingInterceptor(), ForceCacheInterceptor(app) { cacheCalls++ }, SslCertificateInterceptor())
    }

    /**
     * Returns the live Response, which each caller closes with use.
     */
    private fun get(path: String) = RestApi.returnCurrentClient().newCall(Request.Builder().url(defaultBase + path).build()).execute()

    private fun clientToken(): String {
        // A client_credentials token request, answered through the same client so its TLS
        // handshake can be checked.
        val form = FormBody.Builder().add("grant_type", "client_credentials").add("client_secret", "android").build()
        RestApi.returnCurrentClient().newCall(Request.Builder().url(defaultBase + "api/v2/oauth/token").post(form).build()).execute().use {
            // The handshake must use TLS 1.2 with this one cipher suite.
            assertEquals(TlsVersion.TLS_1_2, it.handshake!!.tlsVersion)
            assertEquals(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, it.handshake!!.cipherSuite)
            return Gson().fromJson(it.body!!.string(), AuthTokenResponse::class.java).token!!.accessToken
        }
    }

    @Test
    fun tokenReachesTheSettingsBaseUrlAndARejectedOneIsReported() {
        // The client token is set before the first call; the first logout is answered 200 and
        // reports no obsolete token.
        settings.authToken = clientToken()

        get("api/v2/sms/logout").use { assertEquals(200, it.code) }
        assertEquals(0, obsoleteCalls)

        get("api/v2/sms/logout").use { assertEquals(401, it.code) }
        // The same token, after the logout, is answered 401, and ObsoleteTokenInterceptor's
        // callback runs exactly once.
        assertEquals(1, obsoleteCalls)
    }

    @Test
    fun policyNotAcceptedOpensTheAgreement() {
        // A user added without policyAccepted: the request still gets 200, but
        // PolicyAcceptedInterceptor calls its callback once.
        val user = server.store.addUser("+70000000001")
        settings.authToken = server.store.issueToken(user).value

        get("api/v2/sms/logout").use { assertEquals(200, it.code) }
        assertEquals(1, agreementCalls)

        // After the flag is set, a new token is issued and the next call leaves the count at 1.
        user.policyAccepted = true
        settings.authToken = server.store.issueToken(user).value
        get("api/v2/sms/logout").use { assertEquals(200, it.code) }
        assertEquals(1, agreementCalls)
    }

    @Test
    fun offlineAnswersComeFromTheCache() {
        // The first, online logout call stores the response that the offline call reads later.
        settings.authToken = clientToken()
        get("api/v2/sms/logout").use { assertEquals(200, it.code) }

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device look offline to ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        get("api/v2/sms/logout").use {
            assertEquals(200, it.code)
            // A null networkResponse shows the 200 came without a network exchange, and
            // ForceCacheInterceptor's callback ran once.
            assertNull(it.networkResponse)
        }
        assertEquals(1, cacheCalls)
    }
}
