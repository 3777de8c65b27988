package ru.brivavia.base.keyboard

import android.app.Activity
import android.view.View

/**
 * Pads the bottom of contentView by the keyboard's height while the keyboard is open, so that
 * the content above it stays reachable.
 */
class KeyboardPaddingListener(activity: Activity, private val contentView: View) : KeyboardAppearListener.KeyboardListener {

    private val initialBottom = contentView.paddingBottom

    init {
        KeyboardAppearListener.trackFor(activity, this)
    }

    override fun onKeyboardShown(keyboardHeight: Int) = setBottomPadding(initialBottom + keyboardHeight)

    override fun onKeyboardHidden() = setBottomPadding(initialBottom)

    private fun setBottomPadding(bottom: Int) {
        contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, bottom)
    }
}
