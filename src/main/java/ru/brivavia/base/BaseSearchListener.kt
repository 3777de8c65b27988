package ru.brivavia.base

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.SearchView
import com.search.material.library.MaterialSearchView

/**
 * Query listener for both MaterialSearchView and the toolbar SearchView. Typing reaches doSearch
 * once it has paused for debounceMs; a submit reaches it at once, with isSubmit set.
 */
class BaseSearchListener(
    private val listener: SearchEventListener,
    private val debounceMs: Long = BaseSearchWatcherListener.DEFAULT_DEBOUNCE_MS
) : MaterialSearchView.OnQueryTextListener, SearchView.OnQueryTextListener {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    override fun onQueryTextSubmit(query: String): Boolean {
        pending?.let { handler.removeCallbacks(it) }
        listener.doSearch(query, true)
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        pending?.let { handler.removeCallbacks(it) }
        pending = Runnable { listener.doSearch(newText, false) }.also { handler.postDelayed(it, debounceMs) }
        return true
    }

    interface SearchEventListener {
        fun doSearch(query: String, isSubmit: Boolean)
    }
}
