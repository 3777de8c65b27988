/*
 * Gson-mapped reply that reads the "data" object into a BigUser and extends BaseResponse.
 */
package ru.brivavia.network.response.user

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.users.BigUser

class BigUserResponse(@SerializedName("data") val user: BigUser) : BaseResponse()
