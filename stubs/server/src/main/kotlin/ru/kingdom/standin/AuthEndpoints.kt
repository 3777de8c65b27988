// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. Endpoints of AuthService (src/main/java/ru/brivavia/data/network/services/AuthService.kt):
// the sign-in steps (next_step values and the URLs of the next call), the captcha page, token
// renewal and logout. The sign-in service issues and checks every code.
package ru.kingdom.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** More open codes than this to one address ask for a captcha before the next one is sent. */
private const val CODES_BEFORE_CAPTCHA = 3
const val WRONG_CODE = "Неправильный код"
/** The registration step that asks for a captcha; its name has a Cyrillic "с" (U+0441). */
const val CAPTCHA_STEP = "captcha_\u0441onfirmation"

fun Routes.authEndpoints(server: BackendStandIn) {
    val store = server.store
    val signIn = server.signIn
    fun url(path: String) = server.baseUrl + path
    fun companyUrl(company: Company) = url("company/${company.id}")

    /** The "token" object of AuthTokenResponse (TokenResponse's @SerializedName keys). */
    fun tokenJson(token: Token) = mapOf(
        "access_token" to token.value,
        "user_id" to token.userId,
        "company_title" to (token.companyId?.let { store.companies[it]?.title } ?: store.companyTitle),
        "base_url" to server.baseUrl,
        "api_url" to server.apiUrl
    )
    fun signedIn(user: User) = ok("token" to tokenJson(store.issueToken(user)), "next_step" to null)
    fun step(step: String?, next: String?, vararg more: Pair<String, Any?>) = ok("next_step" to step, "url" to next, *more)
    fun checkSecret(call: Call) {
        if (call.required("client_secret") !in store.clientSecrets) throw HttpError(401, "invalid_client", "Unknown client")
    }
    /** Phones are kept as "+digits"; registration sends them without the "+". */
    fun phoneOf(call: Call) = "+" + call.required("phone_number").filter(Char::isDigit)
    fun checked(call: Call, id: String, code: String) = signIn.check(call.required(id), call.required(code))
        ?: refused("wrong_code", "default" to WRONG_CODE)

    fun newCaptcha(phone: String): String {
        val id = store.randomHex(8)
        store.captchas[id] = phone
        signIn.send("captcha", id, 5)
        return url("api/v2/captcha/$id")
    }
    /** Sends an SMS code, unless too many are open for the phone and no captcha has been solved for it. */
    fun sendSms(phone: String): SignInService.SentCode {
        if (store.captchaSolved.remove(phone)) signIn.forget(phone)
        else if (signIn.unanswered(phone) >= CODES_BEFORE_CAPTCHA)
            refused("captcha_required", "default" to "Enter the code from the picture", "url" to newCaptcha(phone))
        return signIn.send("sms", phone)
    }
    fun codeStep(phone: String) = step("get_token", url("api/v2/sms/get_token"), "confirm_id" to sendSms(phone).confirmationId)
    fun policyStep() = step("accept_policy", url("api/v2/registration/usage_rules"))
    fun signupStep(user: User?) =
        if (user == null) step("signup_user", url("api/v2/registration/signup"))
        else step("signup_ext_user", url("api/v2/registration/signup_existing"))

    post("api/v2/oauth/token") { call ->
        checkSecret(call)
        when (val grant = call.required("grant_type")) {
            // a company's own token address (get_new_app_token_url) names the company
            "client_credentials" -> ok("token" to tokenJson(store.issueToken(null).apply {
                companyId = call.query("company")?.toLong()
            }), "next_step" to null)
            "home_authorization_code" -> {
                val userId = store.homeCodes.remove(call.required("code"))?.takeIf { it.toString() == call.required("uid") }
                    ?: refused("invalid_grant", "default" to "The code is not valid")
                signedIn(store.users.getValue(userId))
            }
            else -> throw HttpError(400, "unsupported_grant_type", "Grant $grant is not supported")
        }
    }

    post("api/v2/sms/start_login_by_sms") { call ->
        val token = call.requireToken()
        val phone = phoneOf(call)
        val host = call.field("company_host")
        val companyId = call.query("company")?.toLong() ?: token.companyId
        val mine = store.companies.values.filter { phone in it.phones }
        val user = store.userByPhone(phone)
        if (companyId == null && host != null) {
            val company = store.companies.values.firstOrNull { companyUrl(it) == host }
                ?: refused("company_not_found", "default" to "No company at $host")
            if (company.web) step("goto_browser", companyUrl(company))
            else step("start_login_user", url("api/v2/sms/start_login_by_sms?company=${company.id}"),
                "get_new_app_token" to true, "get_new_app_token_url" to url("api/v2/oauth/token?company=${company.id}"))
        } else when {
            companyId == null && mine.size > 1 -> step("chose_company", null)
            user == null && store.newPhones == NewPhones.CREATE_COMPANY -> step("create_company", url("api/v2/sms/start_confirm_phone_number"))
            user == null && store.newPhones == NewPhones.REFUSE -> step("show_registration_message", null)
            user?.snils != null -> step("sign_in_with_login", url("api/v3/login/Sign_In"))
            // a user with a password and no second factor signs in by e-mail
            user?.password != null && !user.twoFactor -> step(null, null)
            user == null || !user.signedUp ->
                if (phone in store.acceptedPhones || user?.policyAccepted == true) signupStep(user) else policyStep()
            else -> codeStep(phone)
        }
    }

    post("api/v2/sms/chose_company") { call ->
        val phone = phoneOf(call)
        ok("companies" to store.companies.values.filter { phone in it.phones }.sortedBy { it.id }
            .map { mapOf("title" to it.title, "url" to companyUrl(it)) })
    }

    post("api/v2/registration/usage_rules") {
        ok("usage_rules_title" to store.usageRulesTitle, "usage_rules_text" to store.usageRulesText,
            "url" to url("api/v2/registration/accept_usage_rules"))
    }

    post("api/v2/registration/accept_usage_rules") { call ->
        val phone = phoneOf(call)
        store.acceptedPhones += phone
        signupStep(store.userByPhone(phone))
    }

    post("api/v2/registration/signup") { call ->
        val phone = phoneOf(call)
        if (call.field("policy_accepted") == "true") store.acceptedPhones += phone
        when {
            store.userByPhone(phone)?.signedUp == true -> refused("user_exists", "default" to "$phone is already signed up")
            !store.captchaSolved.remove(phone) -> step(CAPTCHA_STEP, newCaptcha(phone))
            phone !in store.acceptedPhones -> policyStep()
            else -> {
                val user = store.userByPhone(phone) ?: store.addUser(phone).apply { signedUp = false }
                user.firstName = call.required("first_name")
                user.lastName = call.required("last_name")
                call.field("position")?.let { user.position = it }
                call.field("subdivision")?.let { user.subdivision = it }
                codeStep(phone)
            }
        }
    }

    post("api/v2/registration/signup_existing") { call ->
        val phone = phoneOf(call)
        val user = store.userByPhone(phone)?.takeIf { !it.signedUp }
            ?: refused("user_not_found", "default" to "No user to sign up at $phone")
        if (call.field("policy_accepted") == "true") store.acceptedPhones += phone
        if (phone in store.acceptedPhones || user.policyAccepted) codeStep(phone) else policyStep()
    }

    post("api/v2/sms/get_token") { call ->
        checkSecret(call)
        val sent = checked(call, "sms_confirmation_id", "sms_confirmation_code")
        val user = store.userByPhone(sent.address) ?: refused("user_not_found", "default" to "No user at ${sent.address}")
        user.signedUp = true
        if (sent.address in store.acceptedPhones) user.policyAccepted = true
        signedIn(user)
    }

    post("api/v2/sms/start_confirm_phone_number") { call ->
        ok("sms_confirmation_id" to sendSms(phoneOf(call)).confirmationId)
    }

    post("api/v2/sms/complete_confirm_phone_number") { call ->
        store.confirmedPhones += checked(call, "sms_confirmation_id", "sms_confirmation_code").address
        ok()
    }

    // E-mail (login and password) sign-in: network info, then the home code, then its token
    for (prefix in listOf("", "{net}/")) {
        get("${prefix}api/v2/network") {
            ok("network" to mapOf("home_url" to url("net_home"), "base_url" to server.baseUrl, "api_url" to server.apiUrl,
                "title" to store.companyTitle, "home_title" to store.companyTitle))
        }
        post("${prefix}api/v2/oauth/homecode") { call ->
            val user = store.userByLogin(call.required("login"))?.takeIf { it.password == call.required("password") }
                ?: refused("invalid_grant", "default" to "Wrong login or password")
            when {
                !user.emailConfirmed -> step("confirm_email", url("api/v2/registration/confirm_email"),
                    "confirmation_hash" to signIn.send("email", user.email!!).confirmationId)
                user.twoFactor -> step("start_login_user", url("api/v2/sms/start_login_by_sms"))
                else -> store.randomHex(16).let { code ->
                    store.homeCodes[code] = user.id
                    ok("code" to code, "uid" to user.id.toString(), "next_step" to null)
                }
            }
        }
        // a new password, "sent" to the address by the sign-in service
        get("${prefix}api/v2/registration/restore_password") { call ->
            val user = store.userByLogin(call.required("email"))?.takeIf { it.email != null }
                ?: refused("user_not_found", "default" to "No user with this e-mail")
            user.password = signIn.send("email", user.email!!, 8).code
            ok()
        }
    }

    post("api/v2/registration/confirm_email") { call ->
        checkSecret(call)
        if (signIn.open(call.required("email"))?.confirmationId != call.required("confirmation_hash"))
            refused("wrong_hash", "default" to "No confirmation for this e-mail")
        val user = store.userByLogin(checked(call, "confirmation_hash", "code").address)!!
        user.emailConfirmed = true
        signedIn(user)
    }

    // SNILS: login and password, registration and password reset confirmed by SMS
    post("api/v3/login/Sign_In") { call ->
        checkSecret(call)
        val login = call.required("login")
        val user = store.users.values.firstOrNull { it.snils == login && it.password == call.required("password") }
            ?: refused("invalid_grant", "default" to "Wrong SNILS or password")
        signedIn(user)
    }

    fun beginSnils(call: Call, reset: Boolean): Map<String, Any?> {
        val login = call.required("login")
        val phone = phoneOf(call)
        val user = store.users.values.firstOrNull { it.snils == login }
        if (reset && user?.phone != phone) refused("user_not_found", "default" to "No user with this SNILS and phone")
        if (!reset && user?.password != null) refused("user_exists", "default" to "This SNILS is already registered")
        val sent = sendSms(phone)
        store.snilsHashes[sent.confirmationId] = login to phone
        return step(if (reset) "confirm_reset_password_with_login" else "confirm_login_registration",
            url(if (reset) "api/v3/login/confirm_reset" else "api/v3/login/confirm_registration"), "confirm_id" to sent.confirmationId)
    }
    post("api/v3/login/Begin_Registration") { call -> ok("data" to beginSnils(call, false)) }
    post("api/v3/login/Begin_Reset_Password") { call -> beginSnils(call, true) }

    for (reset in listOf(false, true)) {
        val kind = if (reset) "reset" else "registration"
        post("api/v3/login/confirm_$kind") { call ->
            val sent = checked(call, "confirmation_id", "code")
            val hash = store.randomHex(16)
            store.snilsHashes[hash] = store.snilsHashes.remove(sent.confirmationId)!!
            ok("data" to step(if (reset) "complete_reset_password_with_login" else "complete_login_registration",
                url("api/v3/login/complete_$kind"), "hash" to hash, "password_settings" to mapOf(
                    "min_password_length" to store.minPasswordLength, "is_exclude_repeats" to false,
                    "is_exclude_easy_combinations" to false, "is_upper_case_letters_required" to false,
                    "is_lower_case_letters_required" to false, "is_numbers_required" to true, "is_symbols_required" to false)))
        }
        post("api/v3/login/complete_$kind") { call ->
            checkSecret(call)
            val (login, phone) = store.snilsHashes[call.required("hash")]?.takeIf { it.first == call.required("login") }
                ?: refused("wrong_hash", "default" to "The confirmation is not valid")
            val password = call.required("password")
            if (password.length < store.minPasswordLength || password.none(Char::isDigit))
                refused("weak_password", "default" to "The password breaks the rules")
            store.snilsHashes.remove(call.required("hash"))
            val user = store.users.values.firstOrNull { it.snils == login } ?: store.addUser(phone).apply { snils = login }
            user.password = password
            signedIn(user)
        }
    }

    post("api/v3/login/renew") { call ->
        val user = call.user()
        store.revokeToken(call.requireToken().value)
        ok("token" to tokenJson(store.issueToken(user)))
    }

    // Captcha: the picture of a code the sign-in service issued; a right answer frees the client
    get("api/v2/captcha/{id}") { call ->
        val id = call.pathParam("id")
        val code = signIn.open(id)?.code ?: throw HttpError(404, "not_found", "No captcha $id")
        ok("data" to mapOf("base64_image" to captchaPng(code), "confirmation_url" to url("api/v2/captcha/$id/check")))
    }
    get("api/v2/captcha/{id}/check") { call ->
        val id = call.pathParam("id")
        val open = signIn.open(id) ?: throw HttpError(404, "not_found", "No captcha $id")
        val right = signIn.check(open.confirmationId, call.required("captcha")) != null
        if (right) store.captchas.remove(id)?.let { store.captchaSolved += it }
        else signIn.forget(id).also { signIn.send("captcha", id, 5) }
        ok("data" to mapOf("is_confirmed" to right))
    }

    // Updated usage rules, for users already signed in
    get("api/v3/users/get_usage_rules") { call ->
        call.user()
        ok("usage_rules_title" to store.usageRulesTitle, "usage_rules_text" to store.usageRulesText,
            "url" to url("api/v3/users/accept_usage_rules"))
    }
    post("api/v3/users/accept_usage_rules") { call ->
        call.user().policyAccepted = true
        ok()
    }

    // logout: the token the request carries stops working.
    get("api/v2/sms/logout") { call ->
        store.revokeToken(call.requireToken().value)
        ok()
    }
}

/** A PNG of [code]'s digits drawn as seven segments (no fonts needed), base64-encoded. */
private fun captchaPng(code: String): String {
    val segments = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)
    val image = BufferedImage(24 * code.length + 8, 42, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.color = Color.DARK_GRAY
    code.forEachIndexed { i, c ->
        val x = 6 + 24 * i
        val bars = arrayOf(intArrayOf(x + 2, 4, 12, 3), intArrayOf(x + 14, 6, 3, 13), intArrayOf(x + 14, 21, 3, 13),
            intArrayOf(x + 2, 34, 12, 3), intArrayOf(x, 21, 3, 13), intArrayOf(x, 6, 3, 13), intArrayOf(x + 2, 19, 12, 3))
        bars.forEachIndexed { s, b -> if (segments[c - '0'] shr s and 1 == 1) g.fillRect(b[0], b[1], b[2], b[3]) }
    }
    g.dispose()
    return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
}
