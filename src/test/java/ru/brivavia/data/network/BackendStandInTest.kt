package ru.brivavia.data.network

import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.network.response.auth.AuthTokenResponse
import ru.brivavia.testing.BackendTestRunner
import ru.kingdom.standin.BackendStandIn

/**
 * The backend stand-in answers over HTTPS that the app's client accepts: TLS 1.2 with only
 * TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA (OkHttpClientProvider's spec), its certificate trusted through
 * the JVM's trust store setting (app/pom.xml).
 */
@RunWith(BackendTestRunner::class)
class BackendStandInTest {

    // As OkHttpClientProvider.getSpecifications(); that file is not built yet.
    private val client = OkHttpClient.Builder()
        .connectionSpecs(listOf(ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA)
            .build()))
        .build()

    private fun call(request: Request) = client.newCall(request).execute().use {
        Triple(it.code, it.body!!.string(), it.handshake)
    }

    @Test
    fun limitedTokenIsIssuedAndEndsWithLogout() {
        val server = BackendStandIn.startOnce()
        val settings = NetworkSettings(RuntimeEnvironment.getApplication())
        settings.baseUrl = server.baseUrl.replace("https://", "http://")
        val base = settings.baseUrl!!

        val form = FormBody.Builder().add("grant_type", "client_credentials").add("client_secret", "android").build()
        val (code, body, handshake) = call(Request.Builder().url(base + "api/v2/oauth/token").post(form).build())
        assertEquals(200, code)
        assertEquals(TlsVersion.TLS_1_2, handshake!!.tlsVersion)
        assertEquals(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, handshake.cipherSuite)
        val answer = Gson().fromJson(body, AuthTokenResponse::class.java)
        assertTrue(answer.isSuccessful())
        val token = answer.token!!.accessToken
        assertEquals(base, answer.token!!.baseUrl)
        assertNotNull(server.store.tokens[token])

        // the header RequestTokenInterceptor sends
        val logout = Request.Builder().url(base + "api/v2/sms/logout").header("Authorization", "OAuth $token").build()
        assertEquals(200, call(logout).first)
        assertEquals(401, call(logout).first)
    }
}
