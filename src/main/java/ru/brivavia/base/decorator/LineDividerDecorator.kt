package ru.brivavia.base.decorator

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a line of the given colour and height (px) under every row but the last. The insets' left
 * and right indent the line; their top and bottom are added around each row as spacing.
 */
class LineDividerDecorator(color: Int, private val height: Float, private val insets: Rect) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, insets.top, 0, insets.bottom + height.toInt())
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
            val top = child.bottom + insets.bottom.toFloat()
            canvas.drawRect(parent.paddingLeft + insets.left.toFloat(), top,
                parent.width - parent.paddingRight - insets.right.toFloat(), top + height, paint)
        }
    }
}
