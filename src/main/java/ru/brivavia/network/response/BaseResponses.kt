/*
 * Turns a response's error field, either a plain string or a JSON object, into an Error.
 */
package ru.brivavia.network.response

import com.google.gson.internal.LinkedTreeMap

fun BaseResponse.getError(): Error {
    // A string error becomes the code, and the error_messages values, joined with commas, become
    // the message.
    return if (this.error is String) {
        val errorMap =
            Error(this.error as String, this.messages?.values?.joinToString(), this.messages)
        errorMap
    } else {
        // Structured error object: {"error_code": ..., "message": ...}
        val errorMap = this.error as LinkedTreeMap<String, String>
        Error(errorMap["error_code"]!!, errorMap["message"], hashMapOf("message" to errorMap["message"]!!))
    }
}
