/*
 * Gson envelope that holds one CurrencyInstruction under "data". Reading data when the key was
 * never filled in throws UninitializedPropertyAccessException.
 */
package ru.brivavia.network.response.currency

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class CurrencyInstructionResponse: BaseResponse() {
    @SerializedName("data")
    lateinit var data: CurrencyInstruction
}
