/*
 * Keeps the expanded state of swipeable rows across rebinding, keyed by each item's hashCode in a
 * SparseBooleanArray. bindSwipeLayout installs a listener that marks a row expanded when a
 * leftward swipe reaches its clamp, and collapsed when a swipe begins from an opened position. It
 * then applies the stored state to the reused view. remove clears an item's flag.
 */
package ru.brivavia.utils

import android.util.SparseBooleanArray
import ru.rambler.libs.swipe_layout.SwipeLayout
import timber.log.Timber

/**
 * Запоминает, какие элементы со SwipeLayout раскрыты, и восстанавливает
 * их состояние при повторной привязке.
 *
 * @see ru.rambler.libs.swipe_layout.SwipeLayout
 */
class SwipeLayoutManager(private val expandedItemOffset: Int) {

    internal val expandedItemsArray = SparseBooleanArray()

    fun bindSwipeLayout(swipeLayout: SwipeLayout, item: Any) {
        swipeLayout.setOnSwipeListener(object : SwipeLayout.OnSwipeListener {
            override fun onBeginSwipe(swipeLayout: SwipeLayout?,
                                      moveToRight: Boolean) {
                // A null layout counts as offset 0, and a negative offset means the row is open.
                if (swipeLayout?.offset ?: 0 < 0) {
                    Timber.d("onBeginSwipe:: moveToRight = $moveToRight")
                    Timber.d("onBeginSwipe:: set item ${item.hashCode()} to false")
                    expandedItemsArray.put(item.hashCode(), false)
                }
            }

            override fun onRightStickyEdge(swipeLayout: SwipeLayout?,
                                           moveToRight: Boolean) {
                Timber.d("onRightStickyEdge:: moveToRight = $moveToRight")
            }

            override fun onSwipeClampReached(swipeLayout: SwipeLayout?,
                                             moveToRight: Boolean) {
                Timber.d("onSwipeClampReached:: moveToRight = $moveToRight")
                if (!moveToRight) {
                    Timber.d("onSwipeClampReached:: set item ${item.hashCode()} to true")
                    expandedItemsArray.put(item.hashCode(), true)
                }
            }

            override fun onLeftStickyEdge(swipeLayout: SwipeLayout?,
                                          moveToRight: Boolean) {
                Timber.d("onLeftStickyEdge:: moveToRight = $moveToRight")
            }

        })
        // A recycled view may still show another item's opened offset, so a negative offset for an
        // item not stored as expanded is reset. A stored expanded item gets offset
        // -expandedItemOffset, so 120 gives -120.
        val isExpanded = expandedItemsArray.get(item.hashCode(), false)
        if (swipeLayout.offset < 0 && !isExpanded) {
            Timber.d("reset item ${item.hashCode()}")
            swipeLayout.reset()
        } else if (isExpanded) {
            Timber.d("expand item ${item.hashCode()}")
            swipeLayout.offset = expandedItemOffset * -1
        }
    }

    fun remove(item: Any) {
        expandedItemsArray.put(item.hashCode(), false)
    }

}
