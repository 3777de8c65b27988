package ru.brivavia.data.network

/**
 * A null url yields the message "Captcha: null".
 */
class CaptchaError(val url: String?) : RuntimeException() {
    override val message: String
        get() = "Captcha: $url"
}

/**
 * True when the server asked for a captcha before it would go on.
 */
fun Throwable.isCaptchaError(): Boolean = this is CaptchaError

/**
 * The captcha page to show; empty when the error carries none or is not a captcha error.
 */
fun Throwable.getCaptchaUrl(): String = (this as? CaptchaError)?.url.orEmpty()
