package ru.brivavia.base.extensions

import android.view.View

/**
 * How long a view ignores further taps after one is taken, so that a double tap acts once.
 */
const val DEFAULT_DELAY_MS = 500L

object ViewCompatUtils {
    const val DEFAULT_DELAY_MS = ru.brivavia.base.extensions.DEFAULT_DELAY_MS

    fun getDEFAULT_DELAY_MS() = DEFAULT_DELAY_MS
}

fun View.onClick(action: (View) -> Unit) = setOnClickListener { action(it) }
