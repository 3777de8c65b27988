// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Routing and request parsing: each area adds its endpoints in its own file, as an
// extension `fun Routes.xxxEndpoints(server: BackendStandIn)` that BackendStandIn calls.
package ru.kingdom.standin

import com.google.gson.JsonObject
import jakarta.servlet.http.HttpServletRequest
import java.net.URLDecoder

/** Thrown by a handler to answer [status] with failure(code, message). */
class HttpError(val status: Int, val code: String, message: String) : RuntimeException(message)

/** A handler's answer when it is not 200 with a JSON body; a ByteArray body is sent as it is. */
class Reply(val status: Int, val body: Any?, val contentType: String = "application/json; charset=utf-8")

/** A file part of a multipart request. */
class Upload(val fileName: String?, val contentType: String?, val bytes: ByteArray)

typealias Endpoint = (Call) -> Any?

/**
 * Endpoints by method and path. Paths are written as the app's services write them
 * ("api/v3/users/by_id/{id}"); a {name} segment matches any one segment, literal segments match
 * without regard to case. A handler returns the JSON body (a Map, a list or any object Gson writes)
 * or a [Reply].
 */
class Routes {
    private class Route(val method: String, val segments: List<String>, val endpoint: Endpoint)

    private val routes = mutableListOf<Route>()

    fun get(path: String, endpoint: Endpoint) = add("GET", path, endpoint)
    fun post(path: String, endpoint: Endpoint) = add("POST", path, endpoint)
    fun put(path: String, endpoint: Endpoint) = add("PUT", path, endpoint)
    fun delete(path: String, endpoint: Endpoint) = add("DELETE", path, endpoint)

    fun add(method: String, path: String, endpoint: Endpoint) {
        routes += Route(method, split(path), endpoint)
    }

    /** The endpoint for [method] and [path], with the values of its {name} segments. */
    fun match(method: String, path: String): Pair<Endpoint, Map<String, String>>? {
        val segments = split(path)
        for (route in routes) {
            if (route.method != method || route.segments.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val fits = route.segments.indices.all { i ->
                val pattern = route.segments[i]
                if (pattern.startsWith("{") && pattern.endsWith("}")) {
                    params[pattern.substring(1, pattern.length - 1)] = decode(segments[i])
                    true
                } else pattern.equals(segments[i], ignoreCase = true)
            }
            if (fits) return route.endpoint to params
        }
        return null
    }

    private fun split(path: String) = path.trim('/').split('/').filter { it.isNotEmpty() }
}

/** One request, as handlers see it. */
class Call(val request: HttpServletRequest, val server: BackendStandIn, private val pathParams: Map<String, String>) {
    val store: Store get() = server.store
    val method: String get() = request.method
    val path: String get() = request.requestURI

    /** A {name} segment of the route's path. */
    fun pathParam(name: String): String = pathParams[name] ?: throw HttpError(400, "bad_request", "no path segment $name")

    /** A parameter of the URL's query string. */
    fun query(name: String): String? = queryParams[name]?.firstOrNull()

    fun queryAll(name: String): List<String> = queryParams[name] ?: emptyList()

    private val queryParams: Map<String, List<String>> by lazy {
        (request.queryString ?: "").split('&').filter { it.isNotEmpty() }
            .map { it.substringBefore('=') to decode(it.substringAfter('=', "")) }
            .groupBy({ decode(it.first) }, { it.second })
    }

    private val isForm get() = request.contentType?.let {
        it.startsWith("application/x-www-form-urlencoded") || it.startsWith("multipart/form-data")
    } ?: false

    /** A field of a url-encoded form or a text part of a multipart body (the servlet also counts the query). */
    fun field(name: String): String? = if (isForm) request.getParameter(name) else null

    fun fields(name: String): List<String> = if (isForm) request.getParameterValues(name)?.toList() ?: emptyList() else emptyList()

    /** A form field or query parameter that must be there; its absence answers 400. */
    fun required(name: String): String =
        field(name) ?: query(name) ?: json?.string(name) ?: throw HttpError(400, "missing_field", "$name is required")

    /** The raw body as text (not for forms, which the servlet reads). */
    val bodyText: String by lazy { request.reader.readText() }

    /** The body as a JSON object, or null when the body is not JSON. */
    val json: JsonObject? by lazy {
        if (request.contentType?.startsWith("application/json") != true) null
        else Json.parse(bodyText).takeIf { it.isJsonObject }?.asJsonObject
    }

    fun <T> body(type: Class<T>): T = Json.read(bodyText, type)

    /** A file part of a multipart body. */
    fun file(name: String): Upload? {
        if (request.contentType?.startsWith("multipart/form-data") != true) return null
        val part = request.getPart(name) ?: return null
        return Upload(part.submittedFileName, part.contentType, part.inputStream.use { it.readBytes() })
    }

    /**
     * The token of the `Authorization: OAuth <token>` header that the app's RequestTokenInterceptor
     * sends ("Bearer" is read too). The app sends "OAuth null" when it has none.
     */
    val token: String? get() = request.getHeader("Authorization")?.trim()?.split(Regex("\\s+"), 2)
        ?.takeIf { it.size == 2 && (it[0].equals("OAuth", true) || it[0].equals("Bearer", true)) }
        ?.get(1)?.takeUnless { it == "null" }

    /** The stored token the request carries; none or an unknown one answers 401. */
    fun requireToken(): Token = token?.let { store.tokens[it] } ?: throw HttpError(401, "invalid_token", "Not authorised")

    /** The signed-in user; a missing, unknown or client-only token answers 401. */
    fun user(): User = store.userOf(requireToken()) ?: throw HttpError(401, "invalid_token", "Not authorised")
}

private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
