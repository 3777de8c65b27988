/*
 * Hides or shows the soft keyboard and exposes screen size in pixels. The DisplayUtils object
 * forwards to these extensions for callers that cannot use extension syntax.
 */
package ru.brivavia.base.extensions

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Does nothing when no view has focus. The focused view's window token tells the input manager
 * which window's keyboard to hide.
 */
fun Activity.hideSoftKeyboard(){
    currentFocus?.let {
        it.clearFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(it.windowToken, 0)
    }
}

fun requestKeyboardFocus(activity: Activity, editText: EditText) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Shows the keyboard for the focused field; it stays shown if it is already visible.
    editText.requestFocus()
    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Both sizes come from the current display metrics, so they change with orientation.
 */
val Context.screenWidth: Int get() = resources.displayMetrics.widthPixels
val Context.screenHeight: Int get() = resources.displayMetrics.heightPixels

object DisplayUtils {
    fun hideSoftKeyboard(activity: Activity) = activity.hideSoftKeyboard()

    fun getScreenWidth(context: Context) = context.screenWidth

    fun getScreenHeight(context: Context) = context.screenHeight
}
