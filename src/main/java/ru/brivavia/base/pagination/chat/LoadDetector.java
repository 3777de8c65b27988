package ru.brivavia.base.pagination.chat;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Watches the list's scrolling and asks the adapter for the next page when the user comes near
 * the edge the detector looks at. While a page loads, a progress item stands at that edge.
 */
abstract class LoadDetector {

    /**
     * The row that shows the progress bar; PaginationAdapter draws it itself.
     */
    static final class ProgressItem {
    }

    protected PaginationAdapter<Object> adapter;
    protected final Object progressItem = new ProgressItem();
    protected RecyclerView.LayoutManager layoutManager;
    protected boolean isLastPage;

    private final int itemThreshold;
    private boolean loading;

    LoadDetector(int itemThreshold) {
        this.itemThreshold = itemThreshold;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * How many rows before the edge the next page is asked for.
     */
    public int getItemThreshold() {
        return itemThreshold;
    }

    /**
     * Only the flag: for the scroll callback, where the adapter must not change yet.
     */
    public void setLoadingStateFlag(boolean loading) {
        this.loading = loading;
    }

    /**
     * The flag and the progress item together. Showing it twice or hiding it when absent does
     * nothing.
     */
    public void setLoadingState(boolean loading) {
        boolean shown = adapter.getItems().contains(progressItem);
        setLoadingStateFlag(loading);
        if (loading != shown) {
            enableProgressItem(loading);
        }
    }

    public abstract void enableProgressItem(boolean enabled);

    public abstract RecyclerView.OnScrollListener getScrollListener();

    /**
     * The edge this detector loads at, as passed to PaginationAdapter: "end".
     */
    public abstract String getDirection();
}
