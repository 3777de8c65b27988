package ru.brivavia.testing

import io.reactivex.schedulers.Schedulers
import okhttp3.logging.HttpLoggingInterceptor
import org.robolectric.RuntimeEnvironment
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.ChangeableBaseUrlInterceptor
import ru.brivavia.data.network.ForceCacheInterceptor
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.ObsoleteTokenInterceptor
import ru.brivavia.data.network.OkHttpClientProvider
import ru.brivavia.data.network.PolicyAcceptedInterceptor
import ru.brivavia.data.network.RequestTokenInterceptor
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.SslCertificateInterceptor
import ru.kingdom.standin.BackendStandIn
import ru.kingdom.standin.User

/** The app's RestApi, with its own interceptors, against the backend stand-in; Rx work runs in place. */
object StandIn {
    val server: BackendStandIn get() = BackendStandIn.startOnce()

    val schedulers = object : RxSchedulers {
        override val io = Schedulers.trampoline()
        override val computation = Schedulers.trampoline()
    }

    /** Initialises RestApi (call before building repositories) and returns the app's settings. */
    fun connect(): NetworkSettings {
        val app = RuntimeEnvironment.getApplication()
        val settings = NetworkSettings(app)
        settings.baseUrl = server.baseUrl
        RestApi.init(app, settings, RequestTokenInterceptor(settings), ObsoleteTokenInterceptor { },
            ChangeableBaseUrlInterceptor(settings), PolicyAcceptedInterceptor { }, OkHttpClientProvider(),
            HttpLoggingInterceptor(), ForceCacheInterceptor(app) { }, SslCertificateInterceptor())
        return settings
    }

    private var phones = System.nanoTime() % 1_000_000_000

    /** A phone number no other test uses. */
    fun newPhone() = "+79" + (phones++).toString().padStart(9, '0')

    /** A signed-up user of the stand-in. */
    fun newUser(first: String, last: String = "Test"): User =
        server.store.addUser(newPhone()).apply { firstName = first; lastName = last; policyAccepted = true }

    /** Signs the app in as [user]. */
    fun NetworkSettings.signInAs(user: User): User = user.also { authToken = server.store.issueToken(it).value }
}
