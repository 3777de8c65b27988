package ru.brivavia.network.response.auth

/**
 * hash is the confirmation_hash that BaseAuthResponse reads; Gson refuses a class that maps one
 * JSON name twice.
 */
class ConfirmEmailResponse : BaseAuthResponse() {
    val hash: String
        get() = confirmationHash!!
}
