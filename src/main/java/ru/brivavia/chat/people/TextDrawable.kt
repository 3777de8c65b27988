/*
 * Draws a filled oval or rectangle in a given colour with white text centred on it, as a
 * ShapeDrawable whose intrinsic size comes from the constructor. The superclass fills the shape
 * using paint. Then draw() adds the optional border and the text inside a translated canvas state
 * that it restores afterwards.
 */
package ru.brivavia.chat.people

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape
import kotlin.ranges.coerceAtMost
import ru.brivavia.base.extensions.DimensionUtils

/**
 * Custom implementation of TextDrawable
 */
class TextDrawable(private val width: Int, private val height: Int, private val color: Int, private val text: String?, private val withOval: Boolean) : ShapeDrawable(if (withOval) OvalShape() else RectShape()) {

    private val textPaint: Paint

    private val fontSize: Int = DimensionUtils.sp(16)

    private val borderThickness = 0

    private val borderPaint: Paint

    init {
        this.textPaint = Paint()
        textPaint.color = Color.WHITE
        textPaint.isAntiAlias = true
        textPaint.style = Paint.Style.FILL
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.strokeWidth = borderThickness.toFloat()

        this.borderPaint = Paint()
        borderPaint.color = getDarkerShade(color)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderThickness.toFloat()

        // Initialize paint color and padding
        paint.color = color
        setPadding(Rect())
    }

    override fun getIntrinsicWidth(): Int {
        return width
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }

    /**
     * Scales each RGB channel by SHADE_FACTOR and truncates, so 255 becomes 229 and 200 becomes
     * 180; alpha is not carried over, so the result is opaque.
     */
    private fun getDarkerShade(color: Int): Int {
        return Color.rgb((SHADE_FACTOR * Color.red(color)).toInt(), (SHADE_FACTOR * Color.green(color)).toInt(), (SHADE_FACTOR * Color.blue(color)).toInt())
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        // draw border
        if (borderThickness > 0) {
            drawBorder(canvas)
        }

        // Saving before translating lets restoreToCount undo the move, so later drawing on the
        // same canvas is not shifted.
        val count = canvas.save()
        canvas.translate(r.left.toFloat(), r.top.toFloat())

        // A negative constructor size means the current bounds are used instead.
        var width = if (this.width < 0) r.width() else this.width
        var height = if (this.height < 0) r.height() else this.height

        // A negative font size falls back to half the shorter side; for example, bounds of 80 by
        // 60 give 30.
        val fontSize = if (this.fontSize < 0) width.coerceAtMost(height) / 2 else this.fontSize
        textPaint.textSize = fontSize.toFloat()

        // Subtracting half of (descent + ascent) centres the glyphs vertically around the middle.
        // A null text draws nothing.
        canvas.drawText(this.text.orEmpty(), (width / 2).toFloat(), (height / 2).toFloat() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)

        canvas.restoreToCount(count)
    }

    private fun drawBorder(canvas: Canvas) {
        val rect = RectF(bounds)
        // The stroke straddles the path, so insetting by half its width keeps it inside the
        // bounds.
        rect.inset((borderThickness / 2).toFloat(), (borderThickness / 2).toFloat())
        if (withOval) {
            canvas.drawOval(rect, borderPaint)
        } else {
            canvas.drawRect(rect, borderPaint)
        }
    }

    companion object {
        private const val SHADE_FACTOR = 0.9f
    }
}
