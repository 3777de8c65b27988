package ru.brivavia.base.extensions

/**
 * Runs [action] and reports the event as handled.
 */
fun consume(action: () -> Unit): Boolean {
    action.invoke()
    return true
}

/**
 * Treats null as false, so callers always get a plain Boolean.
 */
fun Boolean?.get(): Boolean = when {
    null == this -> false
    else -> this!!
}
