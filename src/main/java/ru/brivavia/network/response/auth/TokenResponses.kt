/*
 * Turns PasswordSettings into JSON and back, with a new Gson instance on each call and the
 * SerializedName keys.
 */
package ru.brivavia.network.response.auth

import com.google.gson.Gson

fun PasswordSettings.toJson(): String = Gson().toJson(this)

fun String.toPasswordSettings(): PasswordSettings =
        Gson().fromJson(this, PasswordSettings::class.java)
