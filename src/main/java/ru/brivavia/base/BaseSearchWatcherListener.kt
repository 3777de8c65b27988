/*
 * Turns text edits into searches through a main-looper Handler that holds at most one pending
 * Runnable at a time. Only a Runnable that outlives its delay reaches doSearch.
 */
package ru.brivavia.base

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * Calls doSearch once typing has paused for debounceMs; each new keystroke restarts the wait.
 */
class BaseSearchWatcherListener(
    private val listener: SearchEventListener,
    private val debounceMs: Long = DEFAULT_DEBOUNCE_MS
) : TextWatcher {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    override fun afterTextChanged(s: Editable?) {
        // Cancelling first keeps at most one search queued; without this step, every keystroke
        // would run a search.
        pending?.let { handler.removeCallbacks(it) }
        // The text is copied now, since the Editable keeps changing, and a null edit searches for
        // the empty string.
        val query = s?.toString().orEmpty()
        pending = Runnable { listener.doSearch(query) }.also { handler.postDelayed(it, debounceMs) }
    }

    /**
     * Only the text after a change is needed, so this callback and the next do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    interface SearchEventListener {
        fun doSearch(query: String)
    }

    companion object {
        const val DEFAULT_DEBOUNCE_MS = 300L
    }
}
