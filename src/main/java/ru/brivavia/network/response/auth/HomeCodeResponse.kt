/*
 * Auth reply adding an optional code and uid to the shared auth fields.
 */
package ru.brivavia.network.response.auth

class HomeCodeResponse(val code: String?, val uid: String?) : BaseAuthResponse()
