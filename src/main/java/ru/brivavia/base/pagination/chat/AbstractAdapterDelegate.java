package ru.brivavia.base.pagination.chat;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.util.List;

/**
 * Delegate for the items of type I in a list of T, bound with the holder first. A delegate for
 * any item uses I = T = Any and checks the type itself in isForViewType.
 *
 * @param <I>  the item type this delegate shows
 * @param <T>  the type of the adapter's list
 * @param <VH> the holder this delegate creates
 */
public abstract class AbstractAdapterDelegate<I extends T, T, VH extends RecyclerView.ViewHolder>
        extends AdapterDelegate<List<T>> {

    @Override
    protected final boolean isForViewType(List<T> items, int position) {
        return isForViewType(items.get(position), items, position);
    }

    /**
     * The holder passed in was made by this delegate's onCreateViewHolder, and the item was
     * accepted by its isForViewType, so both casts hold.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final void onBindViewHolder(List<T> items, int position, RecyclerView.ViewHolder holder,
                                          List<Object> payloads) {
        onBindViewHolder((VH) holder, (I) items.get(position), payloads);
    }

    protected abstract boolean isForViewType(T item, List<T> items, int position);

    @Override
    protected abstract VH onCreateViewHolder(ViewGroup parent);

    protected abstract void onBindViewHolder(VH holder, I item, List<Object> payloads);
}
