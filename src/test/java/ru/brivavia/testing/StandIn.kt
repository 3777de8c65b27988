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

/**
 * RestApi, with the app's interceptors, set up against the backend stand-in (make it before the
 * repositories), and users made in its store and signed in by their tokens.
 */
class StandIn {
    val app = RuntimeEnvironment.getApplication()!!
    val server = BackendStandIn.startOnce()
    val store get() = server.store
    val settings = NetworkSettings(app).apply { baseUrl = server.baseUrl }
    val schedulers = object : RxSchedulers {
        override val io = Schedulers.trampoline()
        override val computation = Schedulers.trampoline()
    }

    init {
        RestApi.init(app, settings, RequestTokenInterceptor(settings), ObsoleteTokenInterceptor {}, ChangeableBaseUrlInterceptor(settings),
            PolicyAcceptedInterceptor {}, OkHttpClientProvider(), HttpLoggingInterceptor(), ForceCacheInterceptor(app) {}, SslCertificateInterceptor())
    }

    /** A new user of the stand-in, not signed in. */
    fun user(firstName: String): User = store.addUser(null).apply { this.firstName = firstName; policyAccepted = true }

    /** Signs [user] in: the app's requests carry a token of theirs from now on. */
    fun signIn(user: User): User = user.also { settings.authToken = store.issueToken(it).value }

    fun signIn(firstName: String): User = signIn(user(firstName))
}

