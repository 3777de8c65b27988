/*
 * Adds a serializer and deserializer pair for OffsetDateTime to the caller's GsonBuilder and
 * returns that same builder, so further calls can be chained before create().
 */
package ru.brivavia.base.gson

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.threeten.bp.OffsetDateTime

/**
 * Lets Gson store OffsetDateTime as its ISO-8601 text and read it back.
 */
object ThreeTenGsonAdapter {

    /**
     * Reading throws on text that is not an ISO offset date-time, such as one without its offset.
     */
    fun registerOffsetDateTime(builder: GsonBuilder): GsonBuilder = builder
        .registerTypeAdapter(OffsetDateTime::class.java, JsonSerializer<OffsetDateTime> { src, _, _ ->
            JsonPrimitive(src.toString())
        })
        .registerTypeAdapter(OffsetDateTime::class.java, JsonDeserializer { json, _, _ ->
            OffsetDateTime.parse(json.asString)
        })
}
