// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of AuthService (src/main/java/ru/brivavia/data/network/services/AuthService.kt).
package ru.kingdom.standin

fun Routes.authEndpoints(server: BackendStandIn) {
    val store = server.store

    /** The "token" object of AuthTokenResponse (TokenResponse's @SerializedName keys). */
    fun tokenJson(token: Token) = mapOf(
        "access_token" to token.value,
        "user_id" to token.userId,
        "company_title" to store.companyTitle,
        "base_url" to server.baseUrl,
        "api_url" to server.apiUrl
    )

    // getToken: grant_type=client_credentials gives the limited token the app signs in with.
    post("api/v2/oauth/token") { call ->
        if (call.required("client_secret") !in store.clientSecrets) throw HttpError(401, "invalid_client", "Unknown client")
        when (val grant = call.required("grant_type")) {
            "client_credentials" -> ok("token" to tokenJson(store.issueToken(null)), "next_step" to null)
            else -> throw HttpError(400, "unsupported_grant_type", "Grant $grant is not supported")
        }
    }

    // logout: the token the request carries stops working.
    get("api/v2/sms/logout") { call ->
        store.revokeToken(call.requireToken().value)
        ok()
    }
}
