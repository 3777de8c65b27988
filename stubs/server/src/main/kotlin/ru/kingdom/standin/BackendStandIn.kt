// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. This is the server: HTTPS on localhost (TLS 1.2 with the one suite the app's
// OkHttp client allows, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, and a self-signed RSA certificate of
// its own, made by make-keys.sh), Jetty underneath, the store, the sign-in service and the routes.
package ru.kingdom.standin

import jakarta.servlet.MultipartConfigElement
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.io.File
import java.security.KeyStore
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.http.UriCompliance
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler

/**
 * One stand-in backend listening on [requestedPort] (0: a free port). REST is served at [baseUrl];
 * the chat hub at `<apiUrl>hub/chat`, which the app reaches on port 443 only: with [hubPort] set,
 * the same server listens there too.
 */
class BackendStandIn(
    requestedPort: Int = 0,
    private val hubPort: Int? = null,
    val log: (String) -> Unit = { println("[stand-in] $it") }
) {
    val store = Store()
    val signIn = SignInService(store, log)
    /** The chat hub (ChatHub.kt), at <apiUrl>hub/chat. */
    val hub = ChatHub(store, log)

    /** Each area's endpoints, from its own file. */
    val routes = Routes().apply {
        authEndpoints(this@BackendStandIn)
        publicationEndpoints(this@BackendStandIn)
        announcementEndpoints(this@BackendStandIn)
        topicEndpoints(this@BackendStandIn)
        groupEndpoints(this@BackendStandIn)
        eventEndpoints(this@BackendStandIn)
        fileEndpoints(this@BackendStandIn)
        wikiEndpoints(this@BackendStandIn)
        userEndpoints(this@BackendStandIn)
        notificationEndpoints(this@BackendStandIn)
        searchEndpoints(this@BackendStandIn)
        stateEndpoints(this@BackendStandIn)
        currencyEndpoints(this@BackendStandIn)
        rewardEndpoints(this@BackendStandIn)
        emailSettingsEndpoints(this@BackendStandIn)
        logsEndpoints(this@BackendStandIn)
        feedbackEndpoints(this@BackendStandIn)
        appEndpoints(this@BackendStandIn)
        aliasEndpoints(this@BackendStandIn)
        messagesEndpoints(this@BackendStandIn)
        hubEndpoints(this@BackendStandIn)
    }

    private val jetty = Server()
    private val connector = connector(requestedPort)

    private fun connector(port: Int) = ServerConnector(
        jetty,
        SslConnectionFactory(tls(), "http/1.1"),
        HttpConnectionFactory(HttpConfiguration().apply {
            // the app asks for "<net>//api/v2/network" (an empty segment), which Jetty refuses by default
            uriCompliance = UriCompliance.DEFAULT.with("stand-in", UriCompliance.Violation.AMBIGUOUS_EMPTY_SEGMENT)
            // the certificate names localhost; clients don't send SNI for it
            addCustomizer(SecureRequestCustomizer().apply { isSniHostCheck = false })
        })
    ).apply {
        host = "localhost"
        this.port = port
    }

    init {
        jetty.addConnector(connector)
        if (hubPort != null && hubPort != requestedPort) {
            // A second build on the same machine may hold the port; this one then serves no hub there
            val hubConnector = connector(hubPort)
            try {
                hubConnector.open()
                jetty.addConnector(hubConnector)
            } catch (e: Exception) {
                log("port $hubPort (chat hub) is taken, likely by another run: $e")
            }
        }
        // WebSocket upgrades of hub/chat go to the hub; every other request to the servlet
        jetty.handler = WebSocketUpgradeHandler.from(jetty) { hub.mapWebSocket(it, "/hub/chat") }
        (jetty.handler as WebSocketUpgradeHandler).handler = ServletContextHandler().apply {
            contextPath = "/"
            servletHandler.isDecodeAmbiguousURIs = true
            addServlet(ServletHolder(Dispatch()).apply {
                registration.setMultipartConfig(MultipartConfigElement(System.getProperty("java.io.tmpdir")))
            }, "/*")
        }
    }

    val port: Int get() = connector.localPort

    /** Whether the app's hub address (`https://<apiUrl host>/hub/chat`, port 443) reaches this server. */
    val servesAppHub: Boolean get() = port == 443 || jetty.connectors.any { (it as ServerConnector).localPort == 443 }

    /** The address the login answers give the app as its base_url. */
    val baseUrl: String get() = "https://localhost${if (port == 443) "" else ":$port"}/"

    /** The app's api_url (chat); the same server. The app calls its hub at port 443 only. */
    val apiUrl: String get() = baseUrl

    fun start(): BackendStandIn = apply {
        jetty.start()
        log("serving $baseUrl${if (servesAppHub && port != 443) ", and the chat hub on 443" else ""}")
    }

    fun stop() {
        hub.stop()
        jetty.stop()
    }

    private inner class Dispatch : HttpServlet() {
        // HttpServlet has a log(String) of its own, which a plain log(...) call here would reach
        private fun say(message: String) = this@BackendStandIn.log(message)

        override fun service(request: HttpServletRequest, response: HttpServletResponse) {
            val user = Call(request, this@BackendStandIn, emptyMap()).token?.let { store.tokens[it] }?.let { store.userOf(it) }
            val reply = try {
                val (endpoint, params) = routes.match(request.method, request.requestURI)
                    ?: throw HttpError(404, "not_found", "no stand-in endpoint for ${request.method} ${request.requestURI}")
                val result = endpoint(Call(request, this@BackendStandIn, params))
                result as? Reply ?: Reply(200, result)
            } catch (e: Refusal) {
                Reply(200, e.body)
            } catch (e: HttpError) {
                Reply(e.status, failure(e.code, e.message ?: ""))
            } catch (e: Exception) {
                say("failed: ${request.method} ${request.requestURI}: $e")
                Reply(500, failure("stand_in_failure", e.toString()))
            }
            say("${request.method} ${request.requestURI} -> ${reply.status}")
            // The app opens its agreement screen on "Policy-Accepted: false": the state once the request has
            // run (accepting answers true), and not on the agreement's own requests (usage_rules)
            if (user != null && !request.requestURI.contains("usage_rules", ignoreCase = true))
                response.setHeader("Policy-Accepted", user.policyAccepted.toString())
            response.status = reply.status
            response.contentType = reply.contentType
            val bytes = reply.body as? ByteArray ?: Json.write(reply.body).toByteArray(Charsets.UTF_8)
            response.setContentLength(bytes.size)
            response.outputStream.write(bytes)
        }
    }

    companion object {
        /** System property with the port startOnce listens on (default: a free one). */
        const val PORT_PROPERTY = "standin.port"
        /** System property with a second port for the same server, for the app's chat hub (443). */
        const val HUB_PORT_PROPERTY = "standin.hubPort"
        const val KEY_PASSWORD = "stand-in"

        @Volatile
        private var shared: BackendStandIn? = null

        /**
         * The one stand-in of this JVM, started on first use. Under Robolectric the test runner must
         * leave this package to the JVM's class loader (see the app's tests), or each sandbox would
         * get its own.
         */
        @JvmStatic
        @Synchronized
        fun startOnce(): BackendStandIn = shared ?: BackendStandIn(System.getProperty(PORT_PROPERTY)?.toInt() ?: 0,
            System.getProperty(HUB_PORT_PROPERTY)?.toInt()).start().also { shared = it }

        private fun tls() = SslContextFactory.Server().apply {
            keyStore = KeyStore.getInstance("PKCS12").apply {
                val stream = BackendStandIn::class.java.getResourceAsStream("stand-in-keys.p12")
                    ?: error("stand-in-keys.p12 is missing; make-keys.sh makes it at build time")
                stream.use { load(it, KEY_PASSWORD.toCharArray()) }
            }
            keyStorePassword = KEY_PASSWORD
            keyManagerPassword = KEY_PASSWORD
            setIncludeProtocols("TLSv1.2")
            // Jetty leaves out SHA-1 suites by default; the app's client allows only this one
            setExcludeCipherSuites()
            setIncludeCipherSuites("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA")
        }

        /** The trust store make-keys.sh puts next to the classes directory (when run from target/classes). */
        fun trustStore(): File? = BackendStandIn::class.java.protectionDomain.codeSource?.location?.toURI()
            ?.let { File(it).parentFile?.resolve("stand-in-trust.p12") }?.takeIf { it.isFile }
    }
}

/** Runs the stand-in as a process: port from the first argument or -Dstandin.port, else 443. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty(BackendStandIn.PORT_PROPERTY)?.toInt() ?: 443
    val server = BackendStandIn(port).start()
    println("backend stand-in: base_url ${server.baseUrl}  api_url ${server.apiUrl}  chat hub ${server.apiUrl}hub/chat")
    println("trust store for the app's JVM: -Djavax.net.ssl.trustStore=${BackendStandIn.trustStore() ?: "stubs/server/target/stand-in-trust.p12"}" +
        " -Djavax.net.ssl.trustStorePassword=${BackendStandIn.KEY_PASSWORD} -Djavax.net.ssl.trustStoreType=PKCS12")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
}
