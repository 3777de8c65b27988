/*
 * Declares the Retrofit endpoints for sign-in, registration, phone confirmation, usage rules and
 * captcha, each as an RxJava Single that emits one parsed response or an error. Many take an @Url
 * argument, which Retrofit uses in place of a fixed path, so the caller picks the host. getToken
 * and startLoginBySMS each come in a fixed-path form and an @Url form. A null value for a nullable
 * @Field or @Query is left out of the request.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.agreement.UsageRulesResponse
import ru.brivavia.network.response.auth.AuthTokenResponse
import ru.brivavia.network.response.auth.CaptchaResponse
import ru.brivavia.network.response.auth.CompaniesLoginResponse
import ru.brivavia.network.response.auth.ConfirmLoginResponse
import ru.brivavia.network.response.auth.ConfirmSnilsRegistrationResponse
import ru.brivavia.network.response.auth.EndChangeOfPhoneResponse
import ru.brivavia.network.response.auth.HomeCodeResponse
import ru.brivavia.network.response.auth.NetworkInfoResponse
import ru.brivavia.network.response.auth.ResolveCaptchaResponse
import ru.brivavia.network.response.auth.SnilsConfirmLoginResponse
import ru.brivavia.network.response.auth.StartConfirmPhoneResponse

interface AuthService {

    /**
     * Plain GET to the caller's URL with no CUSTOM_TOKEN_KEY header. Because login defaults to
     * null, getNetworkInfo(url) appends no login query and requests the URL exactly as given.
     */
    @GET
    fun getNetworkInfo(@Url url : String, @Query("login") login: String? = null) : Single<NetworkInfoResponse>

    @GET("api/v2/sms/logout")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun logout(): Single<BaseResponse>

    @FormUrlEncoded
    @POST("api/v2/oauth/token")
    fun getToken(@Field("grant_type") grantType: String, @Field("client_secret") clientSecret: String): Single<AuthTokenResponse>

    /**
     * Posts to the same token path as getToken, adding the code and uid fields and again omitting
     * the CUSTOM_TOKEN_KEY header. All four fields are non-null, so each is always sent.
     */
    @FormUrlEncoded
    @POST("api/v2/oauth/token")
    fun getTokenByHomeCode(@Field("code") code: String,
                           @Field("uid") uid: String,
                           @Field("grant_type") grantType: String,
                           @Field("client_secret") clientSecret: String): Single<AuthTokenResponse>

    @FormUrlEncoded
    @POST
    fun getToken(@Url url: String, @Field("grant_type") grantType: String, @Field("client_secret") clientSecret: String): Single<AuthTokenResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/sms/chose_company")
    fun getCompanies(@Field("phone_number") phone: String): Single<CompaniesLoginResponse>

    /**
     * When companyHost is null, company_host is dropped from the form; the other three fields are
     * always sent.
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/sms/start_login_by_sms")
    fun startLoginBySMS(@Field("phone_number") phone: String,
                        @Field("company_host") companyHost: String?,
                        @Field("ip_address") ipAddress: String,
                        @Field("user_agent") userAgent: String): Single<ConfirmLoginResponse>

    /**
     * Takes the same fields as the fixed-path startLoginBySMS but posts them to the caller's URL.
     * Both overloads take only Strings, so the overload is chosen by passing five arguments with
     * the URL first.
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun startLoginBySMS(@Url url: String,
                        @Field("phone_number") phoneNumber: String,
                        @Field("company_host") companyHost: String?,
                        @Field("ip_address") ipAddress: String,
                        @Field("user_agent") userAgent: String): Single<ConfirmLoginResponse>



    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun tokenByConfirmedEmail(@Url url: String,
                              @Field("email") email: String,
                              @Field("client_secret") clientSecret: String,
                              @Field("code") code: String,
                              @Field("confirmation_hash") confirmationHash: String): Single<AuthTokenResponse>

    /**
     * GET to the caller's URL with no CUSTOM_TOKEN_KEY header. The Kotlin parameter is named
     * login, but it goes out as the email query parameter.
     */
    @GET
    fun restorePassword(@Url url: String, @Query("email") login: String): Single<BaseResponse>


    @POST("api/v3/users/accept_usage_rules")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun acceptUsageRules(): Single<BaseResponse>

    @GET("api/v3/users/get_usage_rules")
    fun getUpdatedUsageRules(): Single<UsageRulesResponse>

    @POST
    fun getUsageRules(@Url url: String): Single<UsageRulesResponse>

    /**
     * The only method here that carries DO_NOT_CHANGE_BASE_HEADER instead of CUSTOM_TOKEN_KEY. The
     * login and password travel as form fields to the given URL.
     */
    @FormUrlEncoded
    @Headers("DO_NOT_CHANGE_BASE_HEADER:DUMB_VALUE")
    @POST
    fun getHomeCode(@Url url: String, @Field("login") login: String, @Field("password") password: String): Single<HomeCodeResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/sms/complete_confirm_phone_number")
    fun completeConfirmPhone(@Field("sms_confirmation_id") smsConfirmationId: String,
                                       @Field("sms_confirmation_code") smsCode :String): Single<BaseResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/start_change_phone_mobile")
    fun startChangeOfPhone(@Field("phone_mobile") phoneMobile: String): Single<StartConfirmPhoneResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/end_change_phone_mobile")
    fun endChangeOfPhone(@Field("phone_mobile") phoneMobile: String,
                         @Field("confirm_id") confirmId: String,
                         @Field("confirm_code") confirmCode: String): Single<EndChangeOfPhoneResponse>

    /**
     * Here the IP field is named user_ip_address, while the login and sign-up calls use
     * ip_address.
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/sms/start_confirm_phone_number")
    fun startConfirmPhone(@Field("phone_number") phoneNumber: String,
                          @Field("user_ip_address") ipAddress: String,
                          @Field("user_agent") userAgent: String): Single<StartConfirmPhoneResponse>

    /**
     * If policyAccepted is null, policy_accepted is left out; otherwise Retrofit sends it as the
     * text true or false.
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun signupExistingUser(@Url url: String,
                           @Field("phone_number") phoneNumber: String,
                           @Field("ip_address") ipAddress: String,
                           @Field("user_agent") userAgent: String,
                           @Field("policy_accepted") policyAccepted: Boolean?): Single<ConfirmLoginResponse>

    /**
     * If position, subdivision or policyAccepted is null, that field is omitted. The phone, the
     * names, the IP and the user agent are always sent.
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun signUpBySms(@Url url: String,
                    @Field("phone_number") phoneNumber: String,
                    @Field("first_name") firstName: String,
                    @Field("last_name") lastName: String,
                    @Field("position") position: String?,
                    @Field("subdivision") subdivision: String?,
                    @Field("ip_address") ipAddress: String,
                    @Field("user_agent") userAgent: String,
                    @Field("policy_accepted") policyAccepted: Boolean?): Single<ConfirmLoginResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/login/Begin_Registration")
    fun beginSnilsRegistration(@Field("login") login: String,
                               @Field("phone_number") phoneNumber: String): Single<SnilsConfirmLoginResponse>

    /**
     * Gets a token by login and password on a fixed path. Unlike the getToken calls, it carries
     * the CUSTOM_TOKEN_KEY header and sends no grant_type.
     */
    @FormUrlEncoded
    @POST("api/v3/login/Sign_In")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun loginBySnilsPassword(@Field("client_secret") clientSecret: String,
                             @Field ("login") login: String,
                             @Field ("password") password: String): Single<AuthTokenResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun confirmSnilsRegistration(@Url url: String,
                                 @Field("confirmation_id") confirmationId: String,
                                 @Field("code") code: String): Single<ConfirmSnilsRegistrationResponse>

    /**
     * Of beginSnilsRegistration, confirmSnilsRegistration and this method, only this one parses an
     * AuthTokenResponse.
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun completeSnilsRegistration(@Url url: String,
                                  @Field("login") login: String,
                                  @Field("client_secret") clientSecret: String,
                                  @Field("password") password: String,
                                  @Field("hash") hash: String): Single<AuthTokenResponse>

    /**
     * Uses the same sms_confirmation_id and sms_confirmation_code field names as
     * completeConfirmPhone, but posts them with the client secret to the caller's URL and parses a
     * token instead of a BaseResponse.
     */
    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST
    fun getTokenBySms(@Url url: String,
                      @Field("client_secret") clientSecret: String,
                      @Field("sms_confirmation_id") confirmId: String,
                      @Field("sms_confirmation_code") confirmCode: String): Single<AuthTokenResponse>

    /**
     * Sends no CUSTOM_TOKEN_KEY header. It posts only phone_number and parses a
     * ConfirmLoginResponse, the same type the sign-up calls return.
     */
    @FormUrlEncoded
    @POST
    fun acceptRegistrationUsageRules(@Url url: String,
                                     @Field("phone_number") phoneNumber: String): Single<ConfirmLoginResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/login/renew")
    fun renewToken(): Single<AuthTokenResponse>

    @FormUrlEncoded
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/login/Begin_Reset_Password")
    fun beginResetPasswordWithSnils(@Field("login") login: String,
                                    @Field("phone_number") phoneNumber: String): Single<ConfirmLoginResponse>

    /**
     * The captcha code goes into the caller's URL as a query parameter, URL-encoded by Retrofit,
     * rather than into a body.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun resolveCaptcha(@Url url: String, @Query("captcha") code: String): Single<ResolveCaptchaResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getCaptcha(@Url url: String): Single<CaptchaResponse>

}
