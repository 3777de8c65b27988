package ru.brivavia.base.states

import android.view.View
import android.view.ViewGroup

/**
 * Shows one state view at a time in place of mainView (the "main" state): the chosen view fades
 * in and the others fade out and are gone. A state view without a parent is added to mainView's
 * parent, so it takes mainView's place on screen.
 */
class ViewCrossFadeAnimator(private val mainView: View) {

    private val states = linkedMapOf("main" to mainView)

    var currentState = "main"
        private set

    fun addState(key: String, view: View) {
        if (view.parent == null) {
            (mainView.parent as? ViewGroup)?.addView(view)
        }
        if (key != currentState) view.visibility = View.GONE
        states[key] = view
    }

    /**
     * An unknown key leaves every view as it is.
     */
    fun switchTo(key: String, animate: Boolean = true) {
        val target = states[key] ?: return
        currentState = key
        states.values.filter { it !== target }.forEach { hide(it, animate) }
        show(target, animate)
    }

    private fun show(view: View, animate: Boolean) {
        view.animate().cancel()
        if (animate && view.visibility != View.VISIBLE) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(DURATION_MS).start()
        } else {
            view.alpha = 1f
            view.visibility = View.VISIBLE
        }
    }

    private fun hide(view: View, animate: Boolean) {
        view.animate().cancel()
        if (animate && view.visibility == View.VISIBLE) {
            view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
                view.visibility = View.GONE
            }.start()
        } else {
            view.visibility = View.GONE
        }
    }

    private companion object {
        const val DURATION_MS = 200L
    }
}
