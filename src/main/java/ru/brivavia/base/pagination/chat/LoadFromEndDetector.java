/*
 * Pagination trigger that asks the adapter for more items as the user scrolls toward the end of
 * the list. The scroll listener compares the item count with the last visible position plus a
 * threshold. When the end is near, no load is running and this is not the last page, it marks
 * loading and posts a task that loads from the current count. enableProgressItem appends or
 * removes a trailing progress placeholder.
 */
package ru.brivavia.base.pagination.chat;

import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

final class LoadFromEndDetector extends LoadDetector {

    /**
     * A no-argument Handler binds to the looper of the thread that constructs this detector.
     */
    private final Handler loadHandler = new Handler();

    LoadFromEndDetector(int threshold) {
        super(threshold);
    }

    @Override
    public void enableProgressItem(boolean enabled) {
        if (enabled) {
            adapter.add(progressItem);
        } else {
            // lastIndexOf picks the placeholder nearest the end, where enableProgressItem(true)
            // appended it.
            int position = adapter.getItems().lastIndexOf(progressItem);
            adapter.remove(position);
        }
    }

    @Override
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls, with positive dy, can trigger a load.
                if (dy <= 0) // check for scroll down
                    return;

                int totalItemCount = adapter.getItemCount();
                int lastVisibleItemPosition = findLastVisibleItemPosition(layoutManager);

                // With threshold 5 and 40 items, last visible position 35 gives 40 <= 40 and
                // loads, while 34 gives 40 <= 39 and does not.
                if (!isLoading() && totalItemCount <= (lastVisibleItemPosition + getItemThreshold()) &&
                        !isLastPage) {
                    // The flag is set right away, so scroll events that come before the posted
                    // task runs cannot start a second load.
                    setLoadingStateFlag(true);
                    loadHandler.post(() -> {
                        setLoadingState(true);
                        // The item count captured at scroll time is the offset for the next page.
                        adapter.loadItems(totalItemCount);
                    });
                }
            }
        };
    }

    @Override
    public String getDirection() {
        return "end";
    }

    private int findLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else {
            // Passing null lets the layout manager allocate the array; the last span's entry is
            // used as the last visible position.
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager)
                    .findLastVisibleItemPositions(null);
            return lastVisibleItemPositions[lastVisibleItemPositions.length - 1];
        }
    }
}
