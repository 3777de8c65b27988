/*
 * Sealed set of outcomes from the auth calls, each naming a next step of sign-in and carrying what
 * that step needs, such as a url, phone number, confirmation id, hash or PasswordSettings. Because
 * the class is sealed, an exhaustive when expression over it stops compiling once a new subclass
 * is added and left unhandled.
 */
package ru.brivavia.auth

import ru.brivavia.network.response.auth.PasswordSettings

sealed class AuthState {

    /**
     * Holds no data and defines no equals, so distinct instances are never ==; test states with
     * is.
     */
    class ShowNotRegisteredText : AuthState()

    class RegisterUser(val phoneNumber: String, val url: String) : AuthState()

    /**
     * getNewAppTokenUrl defaults to null, so callers may pass only the url.
     */
    class LoginViaSms(val url: String, val getNewAppTokenUrl: String? = null) : AuthState()

    class GetToken(val url: String, val confirmationId: String) : AuthState()

    class CreateCompany(val phoneNumber: String, val url: String) : AuthState()

    class ChoseCompany(val phoneNumber: String) : AuthState()

    class GoToBrowser(val url: String) : AuthState()

    class GoToAcceptPolicy(val phoneNumber: String, val url: String) : AuthState()

    class SkipRegistration(val phoneNumber: String, val url: String, val policyAccepted: Boolean?) : AuthState()

    class ShowCaptcha(val url: String) : AuthState()

    class ConfirmEmail(val url: String, val hash: String) : AuthState()

    class LoginViaEmail : AuthState()

    class LoginViaCompanion : AuthState()

    class ConfirmSnilsLoginRegistration(val url: String, val confirmationId: String) : AuthState()

    class CompleteSnilsLoginRegistration(val url: String,
                                         val hash: String,
                                         val passwordSettings: PasswordSettings) : AuthState()

    class ConfirmSnilsPasswordReset(val url: String, val confirmationId: String) : AuthState()

    class CompleteSnilsPasswordReset(val url: String,
                                     val hash: String,
                                     val passwordSettings: PasswordSettings) : AuthState()

    class LoginWithSnils : AuthState()

}
