/*
 * Holds the build date as milliseconds, which the presenter wraps in Date.
 */
package ru.brivavia.about

data class BuildInfo(val buildDate: Long)
