package ru.brivavia.network.response.files

import ru.brivavia.network.response.BaseResponse

/**
 * Base response that wraps a single wiki read from the JSON wiki key.
 */
class WikiObjectResponse(val wiki: WikiResponse) : BaseResponse()
