/*
 * Wraps a CaptchaResolving payload under the data key and extends BaseResponse.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

class ResolveCaptchaResponse(
        var data: CaptchaResolving
) : BaseResponse()
