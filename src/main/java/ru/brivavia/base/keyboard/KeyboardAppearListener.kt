package ru.brivavia.base.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells the listener when the soft keyboard opens or closes, judged from how much of the window's
 * root view the visible frame leaves uncovered. A covered part under MIN_KEYBOARD_PART of the
 * root's height (system bars) does not count as a keyboard.
 */
class KeyboardAppearListener private constructor(
    private val rootView: View,
    private val listener: KeyboardListener
) : ViewTreeObserver.OnGlobalLayoutListener {

    private var shown = false

    override fun onGlobalLayout() {
        val visible = Rect()
        rootView.getWindowVisibleDisplayFrame(visible)
        val covered = rootView.height - visible.bottom
        val isShown = covered > rootView.height * MIN_KEYBOARD_PART
        if (isShown == shown) return
        shown = isShown
        if (isShown) listener.onKeyboardShown(covered) else listener.onKeyboardHidden()
    }

    interface KeyboardListener {
        fun onKeyboardShown(keyboardHeight: Int)
        fun onKeyboardHidden()
    }

    companion object {
        private const val MIN_KEYBOARD_PART = 0.15f

        fun trackFor(activity: Activity, listener: KeyboardListener): KeyboardAppearListener {
            val rootView = activity.window.decorView
            return KeyboardAppearListener(rootView, listener).also {
                rootView.viewTreeObserver.addOnGlobalLayoutListener(it)
            }
        }
    }
}
