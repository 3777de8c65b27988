package ru.brivavia.base.pagination.chat;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * DelegationAdapter that loads its list page by page: when the user scrolls near the end, the
 * loader is asked for the items from the current count on, and a progress row shows until
 * onPageLoaded or onPageFailed. The list must admit the progress row, so T is Any for callers.
 */
public class PaginationAdapter<T> extends DelegationAdapter<T> {

    /**
     * Loads the page that starts at offset (the number of rows already shown) and hands it back
     * through onPageLoaded or onPageFailed.
     */
    public interface Loader {
        void loadItems(int offset);
    }

    public static final String DIRECTION_END = "end";
    private static final int DEFAULT_ITEM_THRESHOLD = 5;
    // Apart from the manager's own view types, its fallback type included.
    private static final int PROGRESS_VIEW_TYPE = Integer.MAX_VALUE - 2;

    private final Loader loader;
    private final LoadDetector loadDetector;
    private final RecyclerView.OnScrollListener scrollListener;

    public PaginationAdapter(Loader loader) {
        this(loader, DIRECTION_END);
    }

    public PaginationAdapter(Loader loader, String direction) {
        this(loader, direction, DEFAULT_ITEM_THRESHOLD);
    }

    @SuppressWarnings("unchecked")
    public PaginationAdapter(Loader loader, String direction, int itemThreshold) {
        this.loader = loader;
        if (DIRECTION_END.equals(direction)) {
            loadDetector = new LoadFromEndDetector(itemThreshold);
        } else {
            throw new IllegalArgumentException("Unknown pagination direction: " + direction);
        }
        loadDetector.adapter = (PaginationAdapter<Object>) this;
        scrollListener = loadDetector.getScrollListener();
    }

    void loadItems(int offset) {
        loader.loadItems(offset);
    }

    /**
     * Ends the loading: the progress row goes and the page is appended. After the last page the
     * scrolling asks for nothing more.
     */
    public void onPageLoaded(List<? extends T> page, boolean isLastPage) {
        loadDetector.setLoadingState(false);
        loadDetector.isLastPage = isLastPage;
        addAll(page);
    }

    /**
     * Ends the loading without items, so the next scroll asks for the same page again.
     */
    public void onPageFailed() {
        loadDetector.setLoadingState(false);
    }

    public boolean isLoading() {
        return loadDetector.isLoading();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        loadDetector.layoutManager = recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollListener);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof LoadDetector.ProgressItem) {
            return PROGRESS_VIEW_TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PROGRESS_VIEW_TYPE) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar progressBar = new ProgressBar(parent.getContext());
            frame.addView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER));
            return new RecyclerView.ViewHolder(frame) {
            };
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != PROGRESS_VIEW_TYPE) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (getItemViewType(position) != PROGRESS_VIEW_TYPE) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    // The manager knows no holder of the progress row, so it is kept away from it.
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != PROGRESS_VIEW_TYPE) {
            super.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return holder.getItemViewType() != PROGRESS_VIEW_TYPE && super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != PROGRESS_VIEW_TYPE) {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != PROGRESS_VIEW_TYPE) {
            super.onViewDetachedFromWindow(holder);
        }
    }
}
