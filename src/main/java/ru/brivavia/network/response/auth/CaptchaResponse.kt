/*
 * Reply whose data object is parsed into a single Captcha.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

class CaptchaResponse(var data: Captcha) : BaseResponse()
