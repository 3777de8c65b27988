/*
 * A generic RecyclerView adapter backed by a list, with helpers that change the list and send
 * matching change notifications. Out-of-range reads and removals return null, while adds past the
 * end are clamped into appends. Inserting into an empty list, or removing at index 0 or the last
 * remaining item, sends a full notifyDataSetChanged instead of a granular event.
 */
package ru.brivavia.base;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<ModelT, ViewHolderT extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<ViewHolderT> {

    protected final List<ModelT> items = new ArrayList<>();

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns the backing list itself, so edits made through it send no notifications.
     */
    public List<ModelT> getItems() {
        return items;
    }

    @Nullable
    public ModelT getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public <T extends ModelT> void add(T item) {
        add(item, items.size());
    }

    public <T extends ModelT> void add(T item, int index) {

        // Only the upper end is clamped: with 3 items, index 10 becomes 3 and the item is
        // appended.
        if (index > items.size()) {
            index = items.size();
        }

        int oldSize = items.size();

        items.add(index, item);

        // Going from empty to one item refreshes the whole list.
        if (oldSize == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemInserted(index);
        }
    }

    public <T extends ModelT> void addAll(List<T> newItems) {
        addAll(newItems, items.size());
    }

    public <T extends ModelT> void addAll(List<T> newItems, int index) {

        // A null or empty list is ignored with no notification, and unlike add the index is not
        // clamped here.
        if (newItems != null && newItems.size() != 0) {

            int oldSize = items.size();

            items.addAll(index, newItems);

            if (oldSize == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(index, newItems.size());
            }
        }
    }

    public <T extends ModelT> ModelT replace(T replaceWith, int index) {

        if (index > items.size()) {
            index = items.size();
        }

        // Removing and then inserting at the same index leaves its neighbours in place, so one
        // change event is enough.
        ModelT replaced = items.remove(index);
        items.add(index, replaceWith);
        notifyItemChanged(index);
        return replaced;
    }

    public <T extends ModelT> ModelT replaceWithPayload(T replaceWith, int index, Object payload) {

        if (index > items.size()) {
            index = items.size();
        }

        ModelT replaced = items.remove(index);
        items.add(index, replaceWith);
        // The payload reaches the partial onBindViewHolder so that only part of the row is
        // rebound.
        notifyItemChanged(index, payload);
        return replaced;
    }

    public <T extends ModelT> void replaceAll(List<T> newItems) {
        // clear sends a range removal, and then addAll onto the now-empty list sends
        // notifyDataSetChanged.
        clear();
        addAll(newItems);
    }

    public void clear() {
        // The size is taken before clearing, since the removal event needs the old count, for
        // example (0, 5) for five items.
        final int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Nullable
    public ModelT remove(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }

        ModelT removed = items.remove(index);

        if (items.isEmpty() || index == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(index);
        }

        return removed;
    }


    public <T> void removeAll(List<T> itemsToRemove) {
        // Each entry is found with indexOf, so only its first equal match is removed, absent
        // entries are skipped, and each removal notifies on its own.
        for (T item : itemsToRemove) {
            int index = items.indexOf(item);
            if (index >= 0) {
                remove(index);
            }
        }
    }
}
