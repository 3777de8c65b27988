/*
 * Reply whose network object Gson maps onto a Network.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

class NetworkInfoResponse(val network: Network) : BaseResponse()
