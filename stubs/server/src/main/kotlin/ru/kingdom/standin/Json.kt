// Part of the backend stand-in: a replacement, on this machine, of the product's backend, which
// can't be had. JSON helpers: answers are written with Gson in the shapes the app's response
// classes read (their @SerializedName keys), with "status" where the app checks it.
package ru.kingdom.standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object Json {
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    fun write(value: Any?): String = gson.toJson(value)

    fun parse(text: String): JsonElement = JsonParser.parseString(text)

    fun <T> read(text: String, type: Class<T>): T = gson.fromJson(text, type)
}

/** A successful answer: {"status": "ok", ...fields}. */
fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf<String, Any?>("status" to "ok").apply { putAll(fields) }

/** A failed answer as BaseResponse.getError reads it: {"status": "error", "error": {"error_code", "message"}}. */
fun failure(code: String, message: String): Map<String, Any?> =
    linkedMapOf("status" to "error", "error" to linkedMapOf("error_code" to code, "message" to message))

fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

/**
 * A refusal the app reads from the body: RestApi validates "status", so these go out as 200 with
 * `error` as a string (its error code, e.g. "captcha_required") and `error_messages` ("default", "url").
 */
class Refusal(val body: Map<String, Any?>) : RuntimeException(body["error"].toString())

fun refused(error: String, vararg messages: Pair<String, String>): Nothing =
    throw Refusal(linkedMapOf("status" to "error", "error" to error, "error_messages" to linkedMapOf(*messages)))
