/*
 * Holds the is_confirmed flag from a captcha check reply.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

class CaptchaResolving(@SerializedName("is_confirmed") var isConfirmed: Boolean)
