package ru.brivavia.utils.helpers

import android.os.SystemClock

/**
 * Tells a second tap on the same view from a new one, so a quick double tap does not open a screen
 * twice.
 */
class ClickHelper(private val windowMs: Long = DEFAULT_WINDOW_MS) {

    private var lastViewId: Int? = null
    private var lastClickTime = 0L

    /**
     * True when the previous click was on the same view id less than windowMs ago. Every click,
     * doubled or not, starts a new window.
     */
    fun isDoubleClicked(viewId: Int): Boolean {
        val now = SystemClock.elapsedRealtime()
        val doubled = lastViewId == viewId && now - lastClickTime < windowMs
        lastViewId = viewId
        lastClickTime = now
        return doubled
    }

    companion object {
        const val DEFAULT_WINDOW_MS = 1000L
    }
}
