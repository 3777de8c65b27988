package ru.brivavia.base.pagination

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.brivavia.base.BaseAdapter

/**
 * Asks for the next page when a downward scroll brings the last visible row within
 * VISIBLE_THRESHOLD rows of the end. onLoadMore gets the number of rows already loaded (the
 * offset of the next page). No further page is asked for until the list has grown, or until
 * resetState.
 */
class InfiniteScrollListener(
    private val recyclerView: RecyclerView,
    private val adapter: BaseAdapter<Any, *>,
    private val onLoadMore: (Int) -> Unit
) : RecyclerView.OnScrollListener() {

    private var loading = false
    private var loadedCount = 0
    private var progressWanted = false

    init {
        // Rows added after the spinner are a page that landed: the spinner goes, for the callers
        // that don't hide it themselves. Posted, so that the list hears of the insert first.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (adapter.items.indexOf(LoadMoreDelegate.Item) in 0 until positionStart) {
                    recyclerView.post { adapter.remove(adapter.items.indexOf(LoadMoreDelegate.Item)) }
                }
            }
        })
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        val count = itemCount()
        if (loading && count > loadedCount) {
            loading = false
        }
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= count) {
            loading = true
            loadedCount = count
            onLoadMore(count)
        }
    }

    /**
     * Adds the footer spinner. It is posted, since the adapter may not change inside a scroll
     * callback, and skipped if a hide came first (a page answered at once, as when there is none
     * left).
     */
    fun showProgressIndicator() {
        progressWanted = true
        recyclerView.post {
            if (progressWanted && !adapter.items.contains(LoadMoreDelegate.Item)) adapter.add(LoadMoreDelegate.Item)
        }
    }

    /**
     * The spinner is gone when this returns, so the caller may then read every item as its own.
     */
    fun hideProgressIndicator() {
        progressWanted = false
        adapter.remove(adapter.items.indexOf(LoadMoreDelegate.Item))
    }

    /**
     * For a list loaded anew from its first page.
     */
    fun resetState() {
        loading = false
        loadedCount = 0
        hideProgressIndicator()
    }

    private fun itemCount() = adapter.items.count { it !== LoadMoreDelegate.Item }

    private companion object {
        const val VISIBLE_THRESHOLD = 5
    }
}
