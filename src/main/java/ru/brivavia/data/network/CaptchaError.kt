package ru.brivavia.data.network

/**
 * A null url yields the message "Captcha: null".
 */
class CaptchaError(val url: String?) : RuntimeException() {
    override val message: String
        get() = "Captcha: $url"
}
