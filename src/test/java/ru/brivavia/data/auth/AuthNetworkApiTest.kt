/*
 * Checks how AuthNetworkApi maps the StandIn server's sign-in answers to AuthState subtypes and
 * errors. Each flow casts the returned state to the subtype it expects, so any other state fails
 * the test with a ClassCastException. Confirmation and captcha codes come from the server's log of
 * sent codes through code() and captchaCode(). The api writes its session into the shared
 * settings, and the tests clear authToken between flows. Store switches such as newPhones change
 * how unknown phones are answered for the rest of the test.
 */
package ru.brivavia.data.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.getCaptchaUrl
import ru.brivavia.data.network.isCaptchaError
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.StandIn
import ru.brivavia.testing.StandIn.newPhone
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.kingdom.standin.Company
import ru.kingdom.standin.NewPhones

/** AuthNetworkApi's mapping of the stand-in's sign-in steps and errors to AuthState. */
@RunWith(BackendTestRunner::class)
class AuthNetworkApiTest {
    private val settings = StandIn.connect()
    private val api = AuthNetworkApi(settings, StandIn.schedulers)
    private val store = server.store

    /**
     * Passes null as the second argument and "1.0" as the app version, and blocks until the Single
     * emits.
     */
    private fun start(phone: String, company: CompanyNetwork? = null) = api.startLoginByPhone(phone, null, company, "1.0").blockingGet()
    /**
     * Reads the last code the server sent to a phone or email; the !! fails the test if none was
     * sent.
     */
    private fun code(address: String) = server.signIn.lastCode(address)!!
    /**
     * The answer a captcha expects is the last code the server logged on the "captcha" channel.
     */
    private fun captchaCode() = server.signIn.sentCodes.last { it.channel == "captcha" }.code
    /**
     * Returns what the block threw; if the block succeeds, the !! throws a NullPointerException
     * and the test fails.
     */
    private fun failure(block: () -> Any?): Throwable = runCatching { block() }.exceptionOrNull()!!

    @Test
    fun phoneSignInCompaniesAndCaptcha() {
        val user = newUser("Anna")
        val step = start(user.phone!!) as AuthState.GetToken
        // A wrong code does not return a state; it surfaces as a ServerError whose message is
        // WRONG_CODE.
        assertEquals(ru.kingdom.standin.WRONG_CODE,
            (failure { api.completeLoginByPhone(step.url, step.confirmationId, "x").blockingGet() } as ServerError).message)
        // For an existing user, the result pair holds null first and the user's id second.
        assertEquals(null to user.id, api.completeLoginByPhone(step.url, step.confirmationId, code(user.phone!!)).blockingGet())
        assertEquals(server.baseUrl, settings.baseUrl)
        // Clears the token the login stored, before the next user's flow begins.
        settings.authToken = null

        val both = newUser("Boris")
        // The same phone is listed in two companies, one with web set; with more than one match,
        // start answers ChoseCompany.
        val office = Company(store.newId(), "Office").apply { phones += both.phone!! }
        val web = Company(store.newId(), "Web", web = true).apply { phones += both.phone!! }
        listOf(office, web).forEach { store.companies[it.id] = it }
        assertTrue(start(both.phone!!) is AuthState.ChoseCompany)
        // Destructuring takes the first two companies in the order getCompanies returns them, and
        // the test expects Office first.
        val (first, second) = api.getCompanies(both.phone!!).blockingGet()
        assertEquals("Office", first.title)
        assertTrue(start(both.phone!!, first) is AuthState.GetToken)
        // Picking the web company leads to the browser at that company's hostWithSubHost instead
        // of a code.
        assertEquals(second.hostWithSubHost, (start(both.phone!!, second) as AuthState.GoToBrowser).url)

        // REFUSE makes an unknown phone get ShowNotRegisteredText; REGISTER is restored before the
        // users below are created.
        store.newPhones = NewPhones.REFUSE
        assertTrue(start(newPhone()) is AuthState.ShowNotRegisteredText)
        store.newPhones = NewPhones.REGISTER
        // A user with a SNILS is sent to the SNILS login, and one with a password to email login,
        // instead of receiving a code.
        assertTrue(start(newUser("Snils").apply { snils = "123-456-789 01" }.phone!!) is AuthState.LoginWithSnils)
        assertTrue(start(newUser("Mail").apply { password = "secret12" }.phone!!) is AuthState.LoginViaEmail)

        // open codes pile up: the next one waits for a captcha
        repeat(3) { start(user.phone!!) }
        // After three unanswered starts, the fourth start for the same phone fails with an error
        // that carries a captcha URL.
        val blocked = failure { start(user.phone!!) }
        assertTrue(blocked.isCaptchaError())
        val captcha = api.getCaptcha(blocked.getCaptchaUrl()).blockingGet()
        assertTrue(captcha.base64Image.isNotEmpty())
        // A wrong captcha answer yields false rather than an error; the right one yields true and
        // unblocks the next start.
        assertFalse(api.resolveCaptcha(captcha.confirmationUrl, "wrong").blockingGet())
        assertTrue(api.resolveCaptcha(captcha.confirmationUrl, captchaCode()).blockingGet())
        assertTrue(start(user.phone!!) is AuthState.GetToken)
    }

    @Test
    fun registrationAgreementAndPhoneConfirmation() {
        val phone = newPhone()
        // An unknown phone first gets the usage-policy step, whose URL leads to the agreement
        // text.
        val policy = start(phone) as AuthState.GoToAcceptPolicy
        val rules = api.getRegistrationAgreementText(policy.url).blockingGet()
        assertEquals(store.usageRulesTitle, rules.agreementTitle)
        val register = api.acceptRegistrationAgreement(phone, rules.acceptUrl).blockingGet() as AuthState.RegisterUser
        // Sends the phone without its first character; signUp is a local function because the same
        // call is made before and after the captcha.
        fun signUp() = api.registerUser(register.url, phone.drop(1), "Vera", "New", null, null, true, "1.0").blockingGet()
        val captcha = signUp() as AuthState.ShowCaptcha
        assertTrue(api.resolveCaptcha(api.getCaptcha(captcha.url).blockingGet().confirmationUrl, captchaCode()).blockingGet())
        val step = signUp() as AuthState.GetToken
        // The second element of the pair is the new user's id, taken with !! because it must be
        // present here.
        val userId = api.completeLoginByPhone(step.url, step.confirmationId, code(phone)).blockingGet().second!!
        assertTrue(store.users.getValue(userId).run { signedUp && policyAccepted && fullName == "Vera New" })
        settings.authToken = null

        // A user the store holds as not signed up, whose phone was already accepted, gets a code
        // at once and skips registration after accepting the agreement; rules.acceptUrl from the
        // flow above is reused.
        val imported = newUser("Gleb").apply { signedUp = false }
        store.acceptedPhones += imported.phone!!
        assertTrue(start(imported.phone!!) is AuthState.GetToken)
        assertTrue(api.acceptRegistrationAgreement(imported.phone!!, rules.acceptUrl).blockingGet() is AuthState.SkipRegistration)

        store.newPhones = NewPhones.CREATE_COMPANY
        val fresh = newPhone()
        assertTrue(start(fresh) is AuthState.CreateCompany)
        store.newPhones = NewPhones.REGISTER
        // Confirming a phone is separate from login: the start call returns an id, and completing
        // it with the sent code puts the phone into confirmedPhones.
        val confirmId = api.startConfirmPhone(fresh, "1.0").blockingGet()
        api.completeConfirmPhone(confirmId, code(fresh)).blockingAwait()
        assertTrue(fresh in store.confirmedPhones)
    }

    @Test
    fun emailSnilsRenewalAgreementAndLogout() {
        // Email login is aimed at the net_home path under the server's base URL.
        val net = server.baseUrl + "net_home"
        val mail = newUser("Dina").apply { email = "dina@stand.in"; password = "secret12" }
        assertEquals("invalid_grant", (failure { api.loginByLoginPassword(net, mail.email!!, "bad", null).blockingGet() } as ServerError).errorType)
        // A null state means no further step; the holder's code and uid are exchanged by
        // continueHomeCodeLogin for the user id.
        val (state, holder) = api.loginByLoginPassword(net, mail.email!!, "secret12", null).blockingGet()
        assertNull(state)
        assertEquals(mail.id, api.continueHomeCodeLogin(holder.code!!, holder.uid!!).blockingGet())

        // With the email unconfirmed, login answers ConfirmEmail, and tokenByConfirmedEmail needs
        // its url, its hash and the code sent to that email.
        mail.emailConfirmed = false
        val confirm = api.loginByLoginPassword(net, mail.email!!, "secret12", null).blockingGet().first as AuthState.ConfirmEmail
        assertEquals(mail.id, api.tokenByConfirmedEmail(mail.email!!, confirm.url, confirm.hash, code(mail.email!!)).blockingGet())
        mail.twoFactor = true
        assertTrue(api.loginByLoginPassword(net, mail.email!!, "secret12", null).blockingGet().first is AuthState.LoginViaSms)
        api.restorePassword(net, mail.email!!).blockingAwait()
        // After restorePassword, the last code sent to the email must equal the user's stored
        // password.
        assertEquals(code(mail.email!!), mail.password)

        val snils = "987-654-321 00"
        val phone = newPhone()
        // SNILS registration runs begin, then confirm with the phone's code, then complete with
        // the returned hash; the password rules in the last state come from
        // store.minPasswordLength.
        val confirmSnils = api.beginSnilsRegistration(snils, phone).blockingGet() as AuthState.ConfirmSnilsLoginRegistration
        val complete = api.confirmSnilsRegistration(confirmSnils.url, confirmSnils.confirmationId, code(phone)).blockingGet()
            as AuthState.CompleteSnilsLoginRegistration
        assertEquals(store.minPasswordLength, complete.passwordSettings.minPasswordLength)
        val userId = api.completeSnilsRegistration(complete.url, snils, "android", "password1", complete.hash).blockingGet()
        assertEquals(userId, api.loginBySnilsPassword(snils, "password1").blockingGet())
        // Resetting the password reuses the same confirm and complete steps, and the result is the
        // same user id.
        val reset = api.beginResetPasswordWithSnils(snils, phone).blockingGet() as AuthState.ConfirmSnilsLoginRegistration
        val again = api.confirmSnilsRegistration(reset.url, reset.confirmationId, code(phone)).blockingGet() as AuthState.CompleteSnilsLoginRegistration
        assertEquals(userId, api.completeSnilsRegistration(again.url, snils, "android", "password2", again.hash).blockingGet())

        val old = settings.authToken
        // Renewal must replace the token in settings and drop the old one from the server's token
        // map.
        api.renewToken().blockingAwait()
        assertTrue(settings.authToken != old && !store.tokens.containsKey(old))
        assertEquals(store.usageRulesTitle, api.getUpdatedAgreementText().blockingGet().agreementTitle)
        api.acceptUpdatedAgreement().blockingAwait()
        assertTrue(store.users.getValue(userId).policyAccepted)
        val token = settings.authToken
        // Logout removes the current token from the server and clears it from settings.
        api.logout().blockingAwait()
        assertTrue(!store.tokens.containsKey(token) && settings.authToken == null)
    }
}
