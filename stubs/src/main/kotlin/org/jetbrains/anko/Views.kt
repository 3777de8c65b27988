// Stand-in for Anko (view properties and the layout DSL), which no registry serves: the
// properties the app sets, and verticalLayout/textView/button/lparams building real views.
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

var View.padding: Int
    get() = paddingLeft
    set(value) = setPadding(value, value, value, value)

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/**
 * A vertical LinearLayout whose DSL children get LinearLayout params through lparams.
 */
open class _LinearLayout(context: Context) : LinearLayout(context) {

    fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        init: LinearLayout.LayoutParams.() -> Unit = {}
    ): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

fun Context.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    _LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        init()
    }

fun ViewManager.textView(init: TextView.() -> Unit): TextView = addTo(this, TextView(contextOf(this)).apply(init))

fun ViewManager.button(init: Button.() -> Unit): Button = addTo(this, Button(contextOf(this)).apply(init))

private fun contextOf(manager: ViewManager): Context =
    (manager as? View)?.context ?: throw IllegalArgumentException("$manager is not a view")

/**
 * Adds the view with the params that init gave it, or the parent's defaults.
 */
private fun <T : View> addTo(manager: ViewManager, view: T): T {
    val params = view.layoutParams
    if (params != null) manager.addView(view, params) else (manager as ViewGroup).addView(view)
    return view
}
