package ru.brivavia.utils.helpers

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider of the given colour, itemBottomOffsets pixels high, under every item but the
 * last. popupOffsets.left and .right inset the divider from the list's sides; popupOffsets.top and
 * .bottom are empty space above and below each item, outside the divider.
 */
class ItemDividerDecorator(
        color: Int,
        private val itemBottomOffsets: Int,
        private val popupOffsets: Rect
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        this.color = color
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            // A view on its way out keeps no room.
            outRect.set(0, 0, 0, 0)
            return
        }
        val divider = if (isLast(position, state)) 0 else itemBottomOffsets
        outRect.set(0, popupOffsets.top, 0, popupOffsets.bottom + divider)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (itemBottomOffsets <= 0) return
        val left = parent.paddingLeft + popupOffsets.left
        val right = parent.width - parent.paddingRight - popupOffsets.right
        if (right <= left) return

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || isLast(position, state)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider follows the item's own bottom space, and moves with it during animations.
            val top = child.bottom + params.bottomMargin + child.translationY.toInt() + popupOffsets.bottom
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), (top + itemBottomOffsets).toFloat(), paint)
        }
    }

    private fun isLast(position: Int, state: RecyclerView.State) = position == state.itemCount - 1
}
