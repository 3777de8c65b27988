/*
 * Adds an md5 property to String that gives the lowercase hex MD5 of its bytes.
 */
@file:JvmName("ImageAdapterKt")

package ru.brivavia.fullscreenimage

import java.security.MessageDigest

val String.md5: String
    get() {
        val digest = MessageDigest.getInstance("MD5")
        val result = digest.digest(this.toByteArray())
        // Each byte becomes two hex digits, so the 16-byte digest gives 32 characters.
        return result.joinToString("") { "%02x".format(it) }
    }
