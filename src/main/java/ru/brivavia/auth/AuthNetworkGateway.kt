/*
 * Declares the network calls behind sign-in: token renewal and logout, agreement texts and
 * acceptance, phone, email, companion, Snils and login-password logins, captcha and password
 * restore. Most steps return an AuthState that tells the caller which step comes next, while calls
 * such as loginBySnilsPassword and continueHomeCodeLogin end with a Long instead. Phone
 * confirmation and phone change run in two calls: a start call yields a String id that the
 * matching complete call takes together with the sms code.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.network.response.auth.Captcha
import ru.brivavia.users.User

interface AuthNetworkGateway {

    fun renewToken(): Completable

    fun getUpdatedAgreementText(): Single<UsageRules>

    fun acceptUpdatedAgreement(): Completable

    fun logout(): Completable

    /**
     * Returns no Rx type, so its effect happens during the call itself rather than on
     * subscription.
     */
    fun removeAuthToken()

    fun getRegistrationAgreementText(url: String): Single<UsageRules>

    fun acceptRegistrationAgreement(phoneNumber: String, url: String): Single<AuthState>

    fun registerUser(
        url: String,
        phoneNumber: String,
        name: String,
        surname: String,
        position: String?,
        subdivision: String?,
        policyAccepted: Boolean?,
        versionName: String): Single<AuthState>

    /**
     * The String result is the id to hand to completeConfirmPhone as confirmId along with the
     * code.
     */
    fun startConfirmPhone(phoneNumber: String, versionName: String): Single<String>

    fun completeConfirmPhone(confirmId: String, code: String): Completable

    /**
     * Its String result feeds completeChangeOfPhone, which returns the updated User.
     */
    fun startChangeOfPhone(phoneNumber: String): Single<String>

    fun completeChangeOfPhone(phoneNumber: String, confirmationId: String, smsCode: String): Single<User>

    fun startLoginByPhone(
        phoneNumber: String,
        policyAccepted: Boolean?,
        companyNetwork: CompanyNetwork?,
        versionName: String): Single<AuthState>

    /**
     * The url and hash parameters line up with the fields carried by AuthState.ConfirmEmail.
     */
    fun tokenByConfirmedEmail(email: String, url: String, hash: String, code: String): Single<Long>

    /**
     * The next step and the user id may each be absent; no next step means the user is logged in.
     */
    fun completeLoginByPhone(url: String, confirmationId: String, smsCode: String): Single<Pair<String?, Long?>>

    fun getCompanies(phoneNumber: String): Single<List<CompanyNetwork>>

    fun loginByCompanion(networkUrl: String, apiUrl: String?, user: User, token: String): Single<AuthState>

    fun getCaptcha(url: String): Single<Captcha>

    fun resolveCaptcha(url: String, code: String): Single<Boolean>

    fun restorePassword(url: String, email: String): Completable

    fun signupExistingUserProcessed(url: String, phoneNumber: String, policyAccepted: Boolean?, versionName: String): Single<AuthState>

    fun beginSnilsRegistration(login: String, phoneNumber: String): Single<AuthState>

    fun confirmSnilsRegistration(url: String, confirmationId: String, code: String): Single<AuthState>

    fun completeSnilsRegistration(url: String, login: String, clientSecret: String, password: String, hash: String): Single<Long>

    fun beginResetPasswordWithSnils(login: String, phoneNumber: String): Single<AuthState>

    fun loginBySnilsPassword(login: String, password: String): Single<Long>

    fun continueHomeCodeLogin(code: String, uid: String): Single<Long>

    /**
     * The AuthState is null when the server names no next step; every result carries a HomeCodeHolder.
     */
    fun loginByLoginPassword(networkUrl: String, login: String, password: String, phone: String?): Single<Pair<AuthState?, HomeCodeHolder>>

}
