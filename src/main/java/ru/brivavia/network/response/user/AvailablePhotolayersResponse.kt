/*
 * Gson-mapped reply that reads the "photo_layers" array into a list of Photolayer and extends
 * BaseResponse.
 */
package ru.brivavia.network.response.user

import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.Photolayer

class AvailablePhotolayersResponse(@SerializedName("photo_layers") val photoLayers: List<Photolayer>) : BaseResponse()
