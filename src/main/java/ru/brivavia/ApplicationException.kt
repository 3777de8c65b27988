package ru.brivavia

/**
 * Base of the app's own errors whose message is meant for the user, e.g. a refused permission.
 */
open class ApplicationException(message: String) : RuntimeException(message)
