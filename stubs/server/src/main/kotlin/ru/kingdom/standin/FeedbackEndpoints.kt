// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of FeedbackService (src/main/java/ru/brivavia/data/network/services/FeedbackService.kt):
// messages to support, kept in the store.
package ru.kingdom.standin

fun Routes.feedbackEndpoints(server: BackendStandIn) {
    post("api/v2/tools/send_to_support") { call ->
        call.requireToken()
        val text = call.query("text")?.takeIf(String::isNotBlank) ?: refused("bad_request", "default" to "The message is empty")
        server.store.feedback += mapOf("application_name" to call.query("application_name"), "company_title" to call.query("company_title"),
            "email" to call.query("email"), "phone_number" to call.query("phone_number"), "text" to text)
        ok()
    }
}
