/*
 * Draws divider lines between the cells of a vertical grid list and reserves matching gaps for
 * them. getItemOffsets gives each item a right gap unless it is in the last column, and a bottom
 * gap unless it is in the final row. onDraw then paints a horizontal line under each non-final row
 * and vertical lines between columns over the full list height. Both paths find the final row from
 * the adapter's item count and the span count, and use one pixel width for both gaps and stroke,
 * so lines land inside the gaps.
 */
package ru.brivavia.base.decorator

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.brivavia.base.extensions.DimensionUtils

/**
 * color is an ARGB int; the default 0x0 is fully transparent, so lines stay invisible unless a
 * color is passed.
 */
class GridItemDecorator(
    @ColorInt color: Int = COLOR,
    widthDp: Float = WIDTH
) : RecyclerView.ItemDecoration() {

    companion object Default {
        const val COLOR = 0x0
        const val WIDTH = 1f
    }

    val paint = Paint()
    val width: Int

    init {
        paint.color = color
        // Converted from dp to pixels once; this value sizes both the offsets and the paint
        // stroke.
        width = DimensionUtils.getDp(widthDp)
        paint.strokeWidth = width.toFloat()
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        when (parent.getOrientation()) {
            RecyclerView.HORIZONTAL -> TODO("Horizontal offsets")
            RecyclerView.VERTICAL -> applyVerticalOffset(outRect, view, parent)
            else -> error("Unknown orientation: ${parent.getOrientation()}")
        }
    }

    private fun applyVerticalOffset(outRect: Rect, view: View, parent: RecyclerView) {
        val spanCount = parent.getSpanCount()
        val spanMaxIndex = spanCount - 1
        val adapter = parent.adapter!!
        // Example: 7 items with 3 spans leaves 7 % 3 = 1, so the last row is 6 until 7; with 6
        // items the remainder is 0 and the last row is 3 until 6.
        val lastRow = run {
            val childCount = adapter.itemCount
            val lastRowChildCount = childCount % spanCount

            if (lastRowChildCount == 0) {
                (childCount - spanCount) until childCount
            } else {
                (childCount - lastRowChildCount) until childCount
            }
        }

        // Reset first, since the rect may still hold values from an earlier item.
        outRect.set(0, 0, 0, 0)

        val position = parent.getChildAdapterPosition(view)
        // The column comes from position modulo span count, which assumes every item takes exactly
        // one span.
        val spanIndex = position % spanCount

        if (spanIndex != spanMaxIndex) {
            outRect.right = width
        }
        if (position !in lastRow) {
            outRect.bottom = width
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        when (parent.getOrientation()) {
            RecyclerView.HORIZONTAL -> TODO("Horizontal offsets")
            RecyclerView.VERTICAL -> drawVertical(c, parent)
            else -> error("Unknown orientation: ${parent.getOrientation()}")
        }
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        if (parent.childCount == 0) return
        val spanCount = parent.getSpanCount()
        val lastRow = run {
            val adapter = parent.adapter!!
            val childCount = adapter.itemCount
            val lastRowChildCount = childCount % spanCount

            if (lastRowChildCount == 0) {
                (childCount - spanCount) until childCount
            } else {
                (childCount - lastRowChildCount) until childCount
            }
        }

        val left = 0f
        val right = parent.width.toFloat()
        val top = 0f
        val bottom = parent.height.toFloat()

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)

            // Items in the final row get no bottom line, matching their missing bottom offset.
            if (position in lastRow) continue

            val spanIndex = position % spanCount
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams

            // Centres the line in the bottom gap: the child's bottom edge, translation and margin,
            // plus half the divider width.
            @Suppress("NAME_SHADOWING") val bottom =
                (child.bottom + child.translationY + layoutParams.bottomMargin + width / 2)
                    .toInt().toFloat()

            // Only the first column draws, so each row gets a single full-width line.
            if (spanIndex == 0)
                c.drawLine(left, bottom, right, bottom, paint)
        }

        val child = parent.getChildAt(0)
        val layoutParams = child.layoutParams as RecyclerView.LayoutParams
        // Column pitch comes from the first child. Example: child width 100, divider 2, no margins
        // gives start 101 and step 102, so lines fall at 101, 203 and so on.
        val start = (child.right + layoutParams.rightMargin + width / 2).toInt()
        val step = child.width + layoutParams.rightMargin + layoutParams.leftMargin + width
        // Subtracting one step stops the loop before the last column's right edge, so no line
        // follows the final column.
        val end = parent.width - step

        for (x in start..end step step) {
            c.drawLine(x.toFloat(), top, x.toFloat(), bottom, paint)
        }
    }

    /**
     * @return [OrientationHelper.VERTICAL] or [OrientationHelper.HORIZONTAL]
     */
    fun RecyclerView.getOrientation(): Int =
        when (val layoutManager = layoutManager) {
            is GridLayoutManager -> layoutManager.orientation
            else -> error("GridItemDecorator only for GridLayoutManager")
        }

    /**
     * Like getOrientation, this raises an error for any layout manager other than
     * GridLayoutManager.
     */
    fun RecyclerView.getSpanCount(): Int {
        return when (val layoutManager = layoutManager) {
            is GridLayoutManager -> layoutManager.spanCount
            else -> error("GridItemDecorator only for GridLayoutManager")
        }
    }

}
