/*
 * Keeps the items in a mutable ArrayList and passes each RecyclerView lifecycle call to the
 * AdapterDelegatesManager, which matches view types to the delegates registered on it. The add,
 * addAll and remove methods pair each list change with a notify call for exactly those rows.
 * getItems returns the live list itself, so edits made through it reach the adapter without any
 * notification.
 */
package ru.brivavia.base.pagination.chat;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, each shown by the first delegate of the manager
 * that accepts it. Every change notifies only the rows it touches.
 */
public class DelegationAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is public so that callers can register their delegates on it before the list is shown;
     * each view type then leads back to the delegate that claimed it.
     */
    public final AdapterDelegatesManager<List<T>> manager = new AdapterDelegatesManager<>();

    protected final List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void add(T item) {
        items.add(item);
        // The new item is last, so its index is size - 1; for example, adding to a list of 3
        // notifies position 3.
        notifyItemInserted(items.size() - 1);
    }

    public void add(T item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void addAll(Collection<? extends T> newItems) {
        // The old size is where the new block starts: a list of 10 items plus a page of 5 notifies
        // positions 10 to 14.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * A position outside the list, e.g. -1 from a failed indexOf, is ignored.
     */
    public void remove(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The manager asks its delegates in turn about the item at this position and returns the
        // view type of the one that accepts it.
        return manager.getItemViewType(items, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return manager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        manager.onBindViewHolder(items, position, holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads from a partial change notification reach the delegate, so it can rebind only
        // what changed.
        manager.onBindViewHolder(items, position, holder, payloads);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        manager.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // The delegate decides whether a holder left in a transient state may still be recycled.
        return manager.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        manager.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        manager.onViewDetachedFromWindow(holder);
    }
}
