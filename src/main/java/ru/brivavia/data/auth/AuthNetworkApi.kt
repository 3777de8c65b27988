/*
 * Drives every login, registration, password-reset and phone-confirmation exchange with the
 * authentication server, and writes the resulting base URL, API URL and tokens into the shared
 * NetworkSettings. Most methods send one AuthService request through RestApi.prepareRequest on the
 * io scheduler, then either store a token or turn the server's nextStep string into an AuthState
 * through proceedNextStep, which tells the UI what to show next. Multi-step flows chain requests:
 * phone login first stores a temporary client token in limitedToken, and password login resolves
 * network info to set the URLs before asking for a home code. Failed password logins and logout
 * clear the stored URLs.
 */
package ru.brivavia.data.auth

import ru.brivavia.auth.UsageRules
import ru.brivavia.network.response.agreement.UsageRulesResponse
import android.net.Uri
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.auth.AuthNetworkGateway
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.auth.HomeCodeHolder
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.AuthService
import ru.brivavia.device.DeviceUtils
import ru.brivavia.network.response.auth.BaseAuthResponse
import ru.brivavia.network.response.auth.ConfirmLoginResponse
import ru.brivavia.network.response.auth.ConfirmSnilsRegistration
import ru.brivavia.network.response.auth.NetworkInfoResponse
import ru.brivavia.users.User
import timber.log.Timber

/**
 * Maps the agreement response to the domain UsageRules, keeping the title, the text and the accept
 * URL.
 */
internal fun UsageRulesResponse.toModel(): UsageRules {
	return UsageRules(agreementTitle, agreementText, acceptUrl)
}

/**
 * The class keeps no session state of its own; every effect is a write to networkSettings, so the
 * order in which its Singles complete decides which URLs and tokens are current.
 */
class AuthNetworkApi(private val networkSettings: NetworkSettings,
                     private val rxSchedulers: RxSchedulers) : AuthNetworkGateway {

    private companion object {
        /**
         * Grant type that getTempToken sends to get a limited client token before phone login.
         */
        const val GRANT_TYPE_CLIENT = "client_credentials"
        /**
         * Grant type that continueHomeCodeLogin sends to exchange a home code for a user token.
         */
        const val GRANT_TYPE_HOME = "home_authorization_code"

        /**
         * Sent as the client secret in token, SNILS password, email and SMS logins.
         */
        const val CLIENT_SECRET = "android"
    }

    private var authService: AuthService = RestApi.createService(AuthService::class.java)

    /**
     * Finishes SNILS registration and stores the returned URLs and access token. The two !!
     * operators make the Single fail with a NullPointerException when the response has no token or
     * no userId, so the caller gets an error rather than a missing id.
     */
    override fun completeSnilsRegistration(
        url: String,
        login: String,
        clientSecret: String,
        password: String,
        hash: String
    ) = RestApi.prepareRequest(
        authService.completeSnilsRegistration(url, login, clientSecret, password, hash)
    )
        .subscribeOn(rxSchedulers.io)
        .map {
            // also returns the token itself, so the userId is read from the token after the
            // settings are written.
            it.token?.also {
                networkSettings.baseUrl = it.baseUrl
                networkSettings.apiUrl = it.apiUrl
                networkSettings.authToken = it.accessToken
            }!!.userId!!
        }

    /**
     * Starts SNILS registration; the phone number is passed on so that steps such as chose_company
     * or signup_user can carry it into their AuthState.
     */
    override fun beginSnilsRegistration(login: String, phoneNumber: String) =
        RestApi.prepareRequest(
            authService.beginSnilsRegistration(login, phoneNumber)
        )
            .subscribeOn(rxSchedulers.io)
            .map { it.data }
            .map { proceedNextStep(it, phoneNumber, null) }

    /**
     * Fetches the captcha from the given URL without RestApi.prepareRequest and emits its data
     * field.
     */
    override fun getCaptcha(url: String) =
        authService.getCaptcha(url)
            .subscribeOn(rxSchedulers.io)
            .map { it.data }

    /**
     * Emits whether the server accepted the captcha code.
     */
    override fun resolveCaptcha(url: String, code: String) =
        RestApi.prepareRequest(authService.resolveCaptcha(url, code))
            .subscribeOn(rxSchedulers.io)
            .map { it.data.isConfirmed }

    /**
     * Refreshes the session; when the response carries a token, it replaces the stored URLs and
     * access token, and Completable.fromSingle discards the mapped value.
     */
    override fun renewToken() = Completable.fromSingle(
        RestApi.prepareRequest(authService.renewToken())
            .subscribeOn(rxSchedulers.io)
            .map {
                it.token?.let {
                    networkSettings.baseUrl = it.baseUrl
                    networkSettings.apiUrl = it.apiUrl
                    networkSettings.authToken = it.accessToken
                }
            }
    )

    /**
     * Starts a password reset for a SNILS login; unlike beginSnilsRegistration, the whole response
     * rather than its data field goes to proceedNextStep.
     */
    override fun beginResetPasswordWithSnils(login: String, phoneNumber: String) =
        RestApi.prepareRequest(
            authService.beginResetPasswordWithSnils(login, phoneNumber)
        )
            .subscribeOn(rxSchedulers.io)
            .map { proceedNextStep(it, phoneNumber, null) }

    /**
     * No phone number is known at this step, so only next steps that do not read one can be
     * mapped; the others throw from the !! in proceedNextStep and fail the Single.
     */
    override fun confirmSnilsRegistration(url: String, confirmationId: String, code: String) =
        RestApi.prepareRequest(
            authService.confirmSnilsRegistration(url, confirmationId, code)
        )
            .subscribeOn(rxSchedulers.io)
            .map { it.data }
            .map { proceedNextStep(it, null, null) }

    /**
     * Logs in with SNILS login and password. The token's URLs and access token are stored as a
     * side effect and its userId is emitted; the Single fails if the token or the id is missing.
     */
    override fun loginBySnilsPassword(login: String, password: String) =
        RestApi.prepareRequest(
            authService.loginBySnilsPassword(CLIENT_SECRET, login, password)
        )
            .subscribeOn(rxSchedulers.io)
            .map {
                it.token?.also {
                    networkSettings.baseUrl = it.baseUrl
                    networkSettings.apiUrl = it.apiUrl
                    networkSettings.authToken = it.accessToken
                }?.userId!!
            }

    /**
     * Same token handling as loginBySnilsPassword, used for email confirmation; the service takes
     * url first and email second, which differs from this method's parameter order.
     */
    override fun tokenByConfirmedEmail(email: String, url: String, hash: String, code: String) =
        RestApi.prepareRequest(
            authService.tokenByConfirmedEmail(url, email, CLIENT_SECRET, code, hash)
        )
            .subscribeOn(rxSchedulers.io)
            .map {
                it.token?.also {
                    networkSettings.baseUrl = it.baseUrl
                    networkSettings.apiUrl = it.apiUrl
                    networkSettings.authToken = it.accessToken
                }?.userId!!
            }


    /**
     * Password login has two phases. It first fetches network info for the address the user typed
     * to learn the home, base and API URLs, then asks the home server for a one-time code. The
     * emitted pair holds the next AuthState, or null when the server sends no nextStep, and a
     * HomeCodeHolder with phone, code and uid for continueHomeCodeLogin.
     */
    override fun loginByLoginPassword(networkUrl: String, login: String, password: String, phone: String?) =
        getNetworkInfo(networkUrl, login)
            .flatMap {
                val home_url = createHomeUrl(it)

                Timber.i("Home url $home_url")
                Timber.i("Base url: ${it.network.base_url}")
                Timber.i("Api url: ${it.network.api_url}")


                // URLs are stored only for a successful lookup, but the home-code request is still
                // sent to the home URL built from the response.
                if (it.isSuccessful()) {
                    networkSettings.apply {
                        baseUrl = it.network.base_url
                        apiUrl = it.network.api_url
                    }
                }
                RestApi.prepareRequest(authService.getHomeCode(home_url, login, password))
                    .doOnError {
                        networkSettings.baseUrl = null
                        networkSettings.apiUrl = null
                    }
            }
            .map {
                // With no nextStep the login can continue directly with the home code; otherwise
                // the server's step is mapped first.
                when (it.nextStep == null) {
                    true -> Pair(null, it)
                    false -> Pair(proceedNextStep(it, null, null), it)
                }
            }
            .map {
                Pair(it.first, HomeCodeHolder(phone, it.second.code, it.second.uid))
            }
            .subscribeOn(rxSchedulers.io)

    /**
     * Exchanges the code and uid from loginByLoginPassword for a user token. The URLs were already
     * set by that call, so only the access token is written here; on error the URLs are cleared.
     */
    override fun continueHomeCodeLogin(code: String, uid: String) =
        RestApi.prepareRequest(
            authService.getTokenByHomeCode(code, uid, GRANT_TYPE_HOME, CLIENT_SECRET)
        )
            .doOnSuccess { networkSettings.authToken = it.token!!.accessToken }
            .doOnError {
                networkSettings.baseUrl = null
                networkSettings.apiUrl = null
            }
            .map { it.token!!.userId!! }

    private fun String.correctUrl() =
        replace("http://", "https://")
            .run {
                when {
                    endsWith("///") -> this.removeSuffix("//")
                    endsWith("//") -> removeSuffix("/")
                    else -> this
                }
            }

    /**
     * Adopts credentials handed over by a companion app without any request. URLs are normalized
     * with correctUrl, the API URL stays unchanged when apiUrl is null, and limitedToken is
     * cleared because a full token is now set.
     */
    override fun loginByCompanion(networkUrl: String, apiUrl: String?, user: User, token: String): Single<AuthState> =
        Single.fromCallable {
            networkSettings.baseUrl = networkUrl.correctUrl()
            if (apiUrl != null) {
                networkSettings.apiUrl = apiUrl.correctUrl()
            }
            networkSettings.authToken = token
            networkSettings.limitedToken = null
            AuthState.LoginViaCompanion()
        }

    /**
     * Sends the restore request to the URL built by formatNetworkUrl; only success or failure
     * reaches the caller.
     */
    override fun restorePassword(url: String, email: String): Completable {
        return Completable.fromSingle(
            RestApi.prepareRequest(authService.restorePassword(formatNetworkUrl(url), email))
                .subscribeOn(rxSchedulers.io)
        )
    }

    override fun getUpdatedAgreementText(): Single<UsageRules> {
        return RestApi.prepareRequest(authService.getUpdatedUsageRules())
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * Same mapping as getUpdatedAgreementText, but fetched from the url supplied by the caller
     * during registration.
     */
    override fun getRegistrationAgreementText(url: String): Single<UsageRules> {
        return RestApi.prepareRequest(authService.getUsageRules(url))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun acceptUpdatedAgreement(): Completable {
        return Completable.fromSingle(
            RestApi.prepareRequest(authService.acceptUsageRules())
                .subscribeOn(rxSchedulers.io)
        )
    }

    /**
     * Passes policyAccepted as true to proceedNextStep because the user has just accepted the
     * rules; the flag is only read for a signup_ext_user step.
     */
    override fun acceptRegistrationAgreement(phoneNumber: String, url: String): Single<AuthState> {
        return RestApi.prepareRequest(authService.acceptRegistrationUsageRules(url, phoneNumber))
            .map { proceedNextStep(it, phoneNumber, true) }
            .subscribeOn(rxSchedulers.io)
    }

    override fun logout(): Completable {
        return Completable.fromSingle(
            RestApi.prepareRequest(authService.logout())
                .doAfterTerminate {
                    networkSettings.baseUrl = null
                    networkSettings.apiUrl = null
                    networkSettings.authToken = null
                    networkSettings.limitedToken = null
                }
                .subscribeOn(rxSchedulers.io)
        )
    }

    /**
     * Clears the URLs and the access token locally without a request; unlike logout, it keeps
     * limitedToken.
     */
    override fun removeAuthToken() {
        networkSettings.apiUrl = null
        networkSettings.baseUrl = null
        networkSettings.authToken = null
    }

    /**
     * Turns each company into a CompanyNetwork of title and url; startLoginByPhone later sends its
     * hostWithSubHost to pick the company.
     */
    override fun getCompanies(phoneNumber: String): Single<List<CompanyNetwork>> {
        return RestApi.prepareRequest(authService.getCompanies(phoneNumber))
            .map { it.companies.map { CompanyNetwork(it.title, it.url) } }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * Confirms the SMS code. If a token comes back, its access token and URLs are stored, and the
     * pair carries the server's next step and the user id, either of which may be null.
     */
    override fun completeLoginByPhone(url: String, confirmationId: String, smsCode: String): Single<Pair<String?, Long?>> {
        return RestApi.prepareRequest(authService.getTokenBySms(url, CLIENT_SECRET, confirmationId, smsCode))
            .subscribeOn(rxSchedulers.io)
            .doOnSuccess {
                it.token?.also {
                    networkSettings.authToken = it.accessToken
                    networkSettings.baseUrl = it.baseUrl
                    networkSettings.apiUrl = it.apiUrl
                }
            }
            .map { Pair(it.nextStep, it.token?.userId) }
    }

    /**
     * Registers a new user by SMS, sending the device IP address and a model-and-version user
     * agent; the result goes through proceedNextStep with the phone number and the policy flag.
     */
    override fun registerUser(
        url: String, phoneNumber: String, name: String, surname: String, position: String?, subdivision: String?,
        policyAccepted: Boolean?, versionName: String) =
        RestApi.prepareRequest(
            authService.signUpBySms(
                url,
                phoneNumber,
                name,
                surname,
                position,
                subdivision,
                DeviceUtils.getIPAddress(true),
                DeviceUtils.getPhoneModelAndVersion(versionName),
                policyAccepted
            )
        )
            .map { proceedNextStep(it, phoneNumber, policyAccepted) }
            .subscribeOn(rxSchedulers.io)

    /**
     * A home_url of H gives H/api/v2/oauth/homecode.
     */
    private fun createHomeUrl(response: NetworkInfoResponse) =
        "${response.network.home_url}/api/v2/oauth/homecode"


    /**
     * The URL is built on the computation scheduler and the request runs on io; observeOn switches
     * schedulers before the flatMap.
     */
    private fun getNetworkInfo(networkUrl: String, login: String) =
        Single.fromCallable {
            Timber.i("networkUrl: $networkUrl")

            constructNetworkInfoUrl(networkUrl)
        }
            .subscribeOn(rxSchedulers.computation)
            .observeOn(rxSchedulers.io)
            .flatMap {
                Timber.i("NetworkUrl: $it")
                RestApi.prepareRequest(authService.getNetworkInfo(it, login))
            }

    /**
     * Keeps the address's scheme, or uses https when the typed address has none. A scheme-less
     * address gets a leading // so it is read as a host rather than a path, and the network-info
     * path is appended.
     */
    private fun constructNetworkInfoUrl(baseUrl: String): String {
        val uri = Uri.parse(baseUrl)
        val scheme = uri.scheme ?: "https"
        return Uri.Builder()
            .scheme(scheme)
            .encodedPath(if (uri.scheme == null) "//" + uri.encodedSchemeSpecificPart else uri.encodedSchemeSpecificPart)
            .appendEncodedPath("/api/v2/network")
            .build()
            .toString()
    }

    /**
     * Maps the server's nextStep to the AuthState the UI acts on. Steps that carry a phone number
     * need a non-null phoneNumber and throw otherwise. get_token and the confirm steps cast to
     * ConfirmLoginResponse, and the complete steps cast to ConfirmSnilsRegistration, so another
     * response type fails with ClassCastException. confirm_email needs a confirmationHash, and any
     * unknown or null step falls back to LoginViaEmail.
     */
    private fun proceedNextStep(
        it: BaseAuthResponse,
        phoneNumber: String?,
        policyAccepted: Boolean?
    ) = when (it.nextStep) {
        "start_login_user" -> AuthState.LoginViaSms(it.url, it.getNewAppTokenUrl)
        "chose_company" -> AuthState.ChoseCompany(phoneNumber!!)
        "signup_user" -> AuthState.RegisterUser(phoneNumber!!, it.url)
        "sign_in_with_login" -> AuthState.LoginWithSnils()
        "accept_policy" -> AuthState.GoToAcceptPolicy(phoneNumber!!, it.url)
        "signup_ext_user" -> AuthState.SkipRegistration(
            phoneNumber!!,
            it.url,
            policyAccepted
        )
        "show_registration_message" -> AuthState.ShowNotRegisteredText()
        "create_company" -> AuthState.CreateCompany(phoneNumber!!, it.url)
        "goto_browser" -> AuthState.GoToBrowser(it.url)
        "get_token" -> AuthState.GetToken(it.url, (it as ConfirmLoginResponse).confirmId)
        "confirm_login_registration" -> AuthState.ConfirmSnilsLoginRegistration(
            it.url,
            (it as ConfirmLoginResponse).confirmId
        )
        "confirm_reset_password_with_login" -> AuthState.ConfirmSnilsLoginRegistration(
            it.url,
            (it as ConfirmLoginResponse).confirmId
        )
        // the server's step name contains a Cyrillic letter
        "captcha_\u0441onfirmation" -> AuthState.ShowCaptcha(it.url)
        "confirm_email" -> AuthState.ConfirmEmail(it.url, it.confirmationHash!!)
        "complete_login_registration" -> (it as ConfirmSnilsRegistration).let { response ->
            AuthState.CompleteSnilsLoginRegistration(
                response.url,
                response.hash,
                response.passwordSettings
            )
        }
        "complete_reset_password_with_login" -> (it as ConfirmSnilsRegistration).let { response ->
            AuthState.CompleteSnilsLoginRegistration(
                response.url,
                response.hash,
                response.passwordSettings
            )
        }
        else -> AuthState.LoginViaEmail()
    }


    /**
     * Phone login first stores a temporary client token in limitedToken, then starts SMS login.
     * The response then picks one of three paths, handled below.
     */
    override fun startLoginByPhone(
        phoneNumber: String,
        policyAccepted: Boolean?,
        companyNetwork: CompanyNetwork?,
        versionName: String) =
        getTempToken(null).flatMap {
            startLoginBySMS(phoneNumber, companyNetwork?.hostWithSubHost, versionName)
        }.flatMap { response ->
            if (response.nextStep == "start_login_user" && response.getNewAppToken) {
                getTempToken(response.getNewAppTokenUrl).flatMap {
                    startLoginBySMS(response.url, phoneNumber, companyNetwork?.hostWithSubHost, versionName)
                }.map { proceedNextStep(it, phoneNumber, policyAccepted) }
            } else if (response.nextStep == "signup_ext_user") {
                // signup_ext_user signs up the existing user right away instead of returning that
                // step to the UI.
                signupExistingUserProcessed(response.url, phoneNumber, policyAccepted, versionName)
            } else {
                // Any other step is mapped as is; fromCallable turns a throw from proceedNextStep
                // into an error.
                Single.fromCallable { proceedNextStep(response, phoneNumber, policyAccepted) }
            }
        }

    /**
     * Signs up an already known user with the current company and maps the follow-up step.
     */
    override fun signupExistingUserProcessed(
        url: String,
        phoneNumber: String,
        policyAccepted: Boolean?,
        versionName: String) =
        signupExistingUser(url, phoneNumber, policyAccepted, versionName)
            .map { proceedNextStep(it, phoneNumber, policyAccepted) }


    private fun signupExistingUser(url: String, phoneNumber: String, isPolicyAccepted: Boolean?, versionName: String) =
        RestApi.prepareRequest(
            authService.signupExistingUser(
                url = url,
                phoneNumber = phoneNumber,
                ipAddress = DeviceUtils.getIPAddress(true),
                userAgent = DeviceUtils.getPhoneModelAndVersion(versionName),
                policyAccepted = isPolicyAccepted
            )
        )
            .subscribeOn(rxSchedulers.io)

    /**
     * With a URL the token comes from that endpoint, otherwise from the default one. A response
     * without a token fails the Single.
     */
    private fun getTempToken(url: String?): Single<String> {
        return  RestApi.prepareRequest(
            if (url != null) {
                authService.getToken(url, GRANT_TYPE_CLIENT, CLIENT_SECRET)
            } else {
                authService.getToken(GRANT_TYPE_CLIENT, CLIENT_SECRET)
            }
        )
            .map { it.token!!.accessToken }
            .doOnSuccess {
                // The token is stored as limitedToken, not authToken, because it only lets the app
                // start a login.
                networkSettings.limitedToken = it
            }
            .subscribeOn(rxSchedulers.io)
    }

    /**
     * Overload for the first SMS login step, sent to the default endpoint.
     */
    private fun startLoginBySMS(phoneNumber: String, companyHost: String?, versionName: String): Single<ConfirmLoginResponse> {
        return RestApi.prepareRequest(
            authService.startLoginBySMS(
                phoneNumber,
                companyHost,
                DeviceUtils.getIPAddress(true),
                DeviceUtils.getPhoneModelAndVersion(versionName)
            )
        ).subscribeOn(rxSchedulers.io)
    }

    /**
     * Overload that sends the request to the URL returned by a previous step.
     */
    private fun startLoginBySMS(url: String, phoneNumber: String, companyHost: String?, versionName: String): Single<ConfirmLoginResponse> {
        return RestApi.prepareRequest(
            authService.startLoginBySMS(
                url = url,
                phoneNumber = phoneNumber,
                companyHost = companyHost,
                ipAddress = DeviceUtils.getIPAddress(true),
                userAgent = DeviceUtils.getPhoneModelAndVersion(versionName)
            )
        ).subscribeOn(rxSchedulers.io)
    }

    /**
     * Adds a net_home/ segment when the address has no path, then appends the restore path: a bare
     * host H becomes H/net_home/api/v2/registration/restore_password, while H/x becomes
     * H/x/api/v2/registration/restore_password.
     */
    private fun formatNetworkUrl(networkUrl: String): String {
        val uri = Uri.parse(networkUrl)
        val newUri =
            if (uri.pathSegments.size < 1) Uri.withAppendedPath(uri, "net_home/") else uri
        return Uri.withAppendedPath(newUri, "api/v2/registration/restore_password").toString()
    }

    /**
     * Emits the confirmation id that completeConfirmPhone needs together with the SMS code.
     */
    override fun startConfirmPhone(phoneNumber: String, versionName: String): Single<String> {
        return RestApi.prepareRequest(
            authService.startConfirmPhone(
                phoneNumber = phoneNumber,
                ipAddress = DeviceUtils.getIPAddress(true),
                userAgent = DeviceUtils.getPhoneModelAndVersion(versionName)
            )
        )
            .subscribeOn(rxSchedulers.io)
            .map {
                it.confirmationId
            }
    }

    override fun completeConfirmPhone(confirmId: String, code: String): Completable {
        return Completable.fromSingle(
            RestApi.prepareRequest(
                authService.completeConfirmPhone(
                    smsConfirmationId = confirmId,
                    smsCode = code
                )
            )
                .subscribeOn(rxSchedulers.io)
        )
    }

    /**
     * Emits the confirmation id that completeChangeOfPhone needs together with the same phone
     * number.
     */
    override fun startChangeOfPhone(phoneNumber: String): Single<String> {
        return RestApi.prepareRequest(
            authService.startChangeOfPhone(
                phoneMobile = phoneNumber
            )
        ).subscribeOn(rxSchedulers.io)
            .map { it.confirmationId }
    }

    /**
     * Emits the updated user that the server returns once the SMS code is accepted.
     */
    override fun completeChangeOfPhone(phoneNumber: String, confirmationId: String, smsCode: String): Single<User> {
        return RestApi.prepareRequest(
            authService.endChangeOfPhone(
                phoneMobile = phoneNumber,
                confirmId = confirmationId,
                confirmCode = smsCode
            )
        ).subscribeOn(rxSchedulers.io)
            .map { it.user }
    }
}
