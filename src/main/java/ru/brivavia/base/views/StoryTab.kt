/*
 * Draws a progress bar with rounded ends: a grey track and a white fill whose width is
 * previousValue percent of the view width. reset animates the fill from its current value to 100
 * over 5000 ms and runs onFinish at the end. setActivated and setInactivated jump to full or
 * empty. pause and resume pass through to the running animator.
 */
package ru.brivavia.base.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import ru.kingdom.R

class StoryTab @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
    val onFinish : () -> Unit
    ) : View(context, attrs, defStyle) {
    private var foregroundColor: Int = ContextCompat.getColor(context, R.color.white)
    private var backColor: Int = ContextCompat.getColor(context, R.color.grey400)

    private val paint = Paint()
    private var floatAnimator : ValueAnimator? = null
    // Progress in percent, from 0 to 100
    private var previousValue: Float = 0F

    /**
     * Builds a capsule from a circle of diameter height at each end and a rectangle between their
     * centres; width 200 and height 10 give ovals over 0..10 and 190..200 and a rectangle over
     * 5..195.
     */
    private fun drawBackground(canvas: Canvas?) {
        var left = 0F
        var right = 0F
        var bottom = 0F
        var top = 0F

        paint.style = Paint.Style.FILL
        paint.color = backColor

        val max = width.toFloat()
        val height = height.toFloat()

        if (canvas != null) {
            left = 0F
            right = height
            bottom = height
            top = 0F
            canvas.drawOval(left, top, right, bottom, paint)

            //Вторая часть -- окружность
            left = max - height
            right = max
            canvas.drawOval(left, top, right, bottom, paint)

            //Третья часть -- прямоугольник
            canvas.drawRect(height / 2, 0F, max - height / 2, height, paint)
        }
    }

    private fun drawForeground(canvas: Canvas?) {
        // At zero progress no fill is drawn, so only the track shows.
        if (previousValue == 0F) return

        var left = 0F
        var right = 0F
        var bottom = 0F
        var top = 0F

        paint.style = Paint.Style.FILL
        paint.color = foregroundColor
        // The fill ends at this x; width 200 at 50 percent gives 100, so the ovals cover 0..10 and
        // 90..100 and the rectangle covers 5..95.
        val max = width.toFloat()*previousValue/100
        val height = height.toFloat()

        if (canvas != null) {
            left = 0F
            right = height
            bottom = height
            top = 0F
            canvas.drawOval(left, top, right, bottom, paint)

            //Вторая часть -- окружность
            left = max - height
            right = max
            canvas.drawOval(left, top, right, bottom, paint)

            //Третья часть -- прямоугольник
            canvas.drawRect(height / 2, 0F, max - height / 2, height, paint)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawBackground(canvas)
        drawForeground(canvas)
    }

    fun reset() {
        animateWidth()
    }

    fun setActivated() {
        // Cancelling first stops a later update callback from overwriting the value set next.
        floatAnimator?.cancel()
        previousValue = 100F
        invalidate()
    }

    fun setInactivated() {
        floatAnimator?.cancel()
        previousValue = 0F
        invalidate()
    }

    fun pause() {
        // Pausing leaves previousValue as it is, so the bar stays at the same width until resume.
        floatAnimator?.pause()
    }

    fun resume() {
        floatAnimator?.resume()
    }

    /**
     * Starts a new run from the current progress; if the bar is already at 100 it animates from
     * 100 to 100.
     */
    private fun animateWidth(){
        val end = 100F

        // Listeners are removed before cancel, because cancel also leads to onAnimationEnd and the
        // old run would otherwise still call onFinish.
        floatAnimator?.removeAllListeners()
        floatAnimator?.cancel()

        floatAnimator = ValueAnimator.ofFloat(previousValue, end)
        floatAnimator?.duration = 5000

        floatAnimator?.addUpdateListener {
            val value = it.animatedValue as Float
            previousValue = value
            invalidate()
        }
        floatAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                // setActivated and setInactivated cancel without removing this listener, so this
                // check lets onFinish run only when progress was above 99 at that moment.
                if(previousValue > 99){
                    onFinish.invoke()
                }
            }
        })

        floatAnimator?.start()
    }
}
