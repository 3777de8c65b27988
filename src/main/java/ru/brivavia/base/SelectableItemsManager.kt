/*
 * Tracks selected adapter items by the Long key that transform derives from each item, and makes
 * the DelegationAdapter redraw affected rows. select and deselect refresh only the row whose item
 * has the same key, found by scanning adapter.items. unselectAll clears every key and refreshes
 * the whole list.
 */
package ru.brivavia.base

import android.util.LongSparseArray

import timber.log.Timber

class SelectableItemsManager(
        private val adapter: DelegationAdapter,
        val transform: (Any) -> Long) {

    private val selectedItemsArray = LongSparseArray<Boolean>()

    companion object {
        // Key for items that are never stored or reported as selected.
        const val NON_SELECTABLE = -1L
    }

    fun isSelected(item: Any): Boolean {
        val key = transform(item)
        return if (key == NON_SELECTABLE) false else selectedItemsArray.get(key) ?: false
    }

    fun isSmthSelected(): Boolean {
        for (i in selectedItemsArray.size() - 1 downTo 0) {
            val key = selectedItemsArray.keyAt(i)
            if (selectedItemsArray.get(key) == true)
                return true
        }
        return false
    }

    fun select(item: Any, notify: Boolean = true) {
        val key = transform(item)
        if (key == NON_SELECTABLE) return
        selectedItemsArray.put(key, true)
        // A key with no matching row gives -1 and sends no notification.
        if (notify) position(key).takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) }
    }

    fun deselect(item: Any, notify: Boolean = true) {
        Timber.i("Deselecting an item")

        val key = transform(item)
        if (key == NON_SELECTABLE) return
        selectedItemsArray.delete(key)
        if (notify) position(key).takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) }
    }

    fun unselectAll(notify: Boolean = true) {
        selectedItemsArray.clear()
        if (notify) adapter.notifyDataSetChanged()
    }

    // Adapter position of the item with the given key, or -1 if absent
    private fun position(key: Long) = adapter.items.indexOfFirst { transform(it) == key }
}
