/*
 * Tells whether a URL contains one of the listed app routes behind one or two leading path
 * segments. Once any pattern matches, the result stays true, while every pattern is still logged.
 */
package ru.brivavia.utils

import kotlin.text.Regex
import timber.log.Timber

val expressions: List<String> = listOf(
        "/*/UserItems/*",
        "/*/CustomForm/*",
        "/*/Note/*",
        "/*/People/*",
        "/*/Groups/*",
        "/*/Files*",
        "/*/*/UserItems/*",
        "/*/*/CustomForm/*",
        "/*/*/Note/*",
        "/*/*/People/*",
        "/*/*/Groups/*",
        "/*/*/Files*")

fun String.checkIfDomainUrl(): Boolean {
    var result = false
    expressions.forEach {
        val regex = Regex(it.split("*").joinToString("[^/]*") { part -> Regex.escape(part) })
        if (result || regex.containsMatchIn(this))
            result = true
        Timber.i("$it matching $this result is $result")
    }
    return result
}
