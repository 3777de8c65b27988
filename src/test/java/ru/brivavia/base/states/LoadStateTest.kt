/*
 * Exercises the LoadState helpers on a bare object screen inside a real Activity. After
 * initCrossFadeAnimator and addLoadAndErrorViews, the parent holds the main view plus four added
 * state views. The test checks that each switch leaves exactly one of them visible and that an
 * unknown state name still hides the main view. It also checks that the retry button's tap guard
 * lets one reload through per delay.
 */
package ru.brivavia.base.states

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * A screen's load, error, empty and main states, as the screens set them up: initCrossFadeAnimator,
 * then addLoadAndErrorViews.
 */
@RunWith(RobolectricTestRunner::class)
class LoadStateTest {

    // Attached to a window, as a screen's views are, so that posted actions run
    private val context = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The screen's views share this one parent, because addLoadAndErrorViews adds the state views
     * beside mainView.
     */
    private val parent = FrameLayout(context).also { context.setContentView(it) }

    /**
     * A minimal LoadState; reloads counts the reloadAction calls for the retry test.
     */
    private val screen = object : LoadState {
        override val mainView: View = View(context).also { parent.addView(it) }
        override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
        override lateinit var tvErrorMessage: TextView
        var reloads = 0
        override fun reloadAction() {
            reloads++
        }
    }

    init {
        screen.initCrossFadeAnimator()
        screen.addLoadAndErrorViews(context)
    }

    private fun visibleViews() = (0 until parent.childCount).map { parent.getChildAt(it) }.filter { it.visibility == View.VISIBLE }

    @Test
    fun oneStateShowsAtATimeInPlaceOfTheMainView() {
        assertEquals(5, parent.childCount)
        assertEquals(listOf(screen.mainView), visibleViews())

        screen.switchToLoad(animate = false)
        assertEquals(1, visibleViews().size)
        assertEquals(View.GONE, screen.mainView.visibility)

        screen.switchTo("no such state", animate = false)
        assertEquals(1, visibleViews().size)
        assertEquals(View.GONE, screen.mainView.visibility)

        screen.switchToError()
        // Without animate = false, the switch finishes on the looper, so the looper is idled
        // before checking.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf(screen.tvErrorMessage.parent), visibleViews())

        screen.switchToMain()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf(screen.mainView), visibleViews())
    }

    @Test
    fun retryReloadsOncePerDelay() {
        // The retry button is the error container's second child.
        val retry = (screen.tvErrorMessage.parent as ViewGroup).getChildAt(1) as Button

        retry.performClick()
        // The second tap, made at once, is swallowed by the guard.
        retry.performClick()
        assertEquals(1, screen.reloads)

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        retry.performClick()
        assertEquals(2, screen.reloads)
    }
}
