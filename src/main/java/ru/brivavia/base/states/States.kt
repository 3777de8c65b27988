/*
 * Builds the default load, error, empty and search views for a LoadState and registers them under
 * the keys its switch methods use. addLoadAndErrorViews calls addState on the animator, so
 * initCrossFadeAnimator has to run first. The error view also assigns tvErrorMessage and wires its
 * retry button to reloadAction. That button is throttled, so repeat taps within DEFAULT_DELAY_MS
 * do nothing. The empty and search views share one layout and differ only in their text.
 */
package ru.brivavia.base.states

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.getDp
import ru.kingdom.R

/**
 * Keys here must match the strings passed by LoadState's switch methods; emptyText is a string
 * resource id.
 */
fun LoadState.addLoadAndErrorViews(context: Context, emptyText: Int = R.string.publications_empty_page) {
    viewCrossFadeAnimator.addState("load", createDefaultLoadView(context))
    viewCrossFadeAnimator.addState("error", createDefaultErrorView(context))
    viewCrossFadeAnimator.addState("empty", createDefaultEmptyView(context, emptyText))
    viewCrossFadeAnimator.addState("search", createDefaultSearchView(context))
}

fun LoadState.createDefaultLoadView(context: Context): View {
    return ProgressBar(context, null, android.R.attr.progressBarStyle)
        .apply {
            // Layout params are picked by mainView's parent type. Only the FrameLayout and
            // CoordinatorLayout params carry center gravity, so any other parent gets no
            // centering.
            layoutParams = when (mainView.parent) {
                is FrameLayout -> FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                is CoordinatorLayout -> CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                else -> ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
        }
}

fun LoadState.createDefaultErrorView(context: Context, btnTextRes: Int = R.string.data_loading_retry): View {
    return context.verticalLayout {
        gravity = Gravity.CENTER
        lparams(MATCH_PARENT, MATCH_PARENT)

        // Assigns the interface's tvErrorMessage, so callers can set the message text after this
        // view is built.
        tvErrorMessage = textView {
            padding = getDp(16f)
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.dark_text_primary))
        }

        button {
            text = context.getString(btnTextRes)
            lparams(WRAP_CONTENT, WRAP_CONTENT)

            // Ignores further clicks until the delay has passed
            setOnClickListener(object : View.OnClickListener {
                val delayMs = DEFAULT_DELAY_MS
                // The flag belongs to this one listener. The first tap clears it and the delayed
                // runnable sets it back. For example, with a 500 ms delay, a second tap at 200 ms
                // is ignored and a tap at 600 ms reloads again.
                var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        reloadAction()
                        // The reset is posted on the button itself, so it runs on the main thread
                        // once delayMs has passed.
                        view.postDelayed(
                            object : Runnable {
                                override fun run() {
                                    notClicked = true
                                }
                            },
                            delayMs
                        )
                    }
                }
            })
        }
    }
}

fun LoadState.createDefaultEmptyView(context: Context, textResource: Int): View {
    return context.verticalLayout {
        lparams(MATCH_PARENT, MATCH_PARENT)
        backgroundColor = ContextCompat.getColor(this.context, R.color.gray_divider)
        textView {
            padding = getDp(16f)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.dark_text_primary))
            text = context.getString(textResource)
            // Keeps the current typeface family but forces the normal style.
            setTypeface(typeface, Typeface.NORMAL)
        }
    }
}

/**
 * Same layout as the empty view, but the text is fixed to the search prompt resource rather than
 * passed in.
 */
fun LoadState.createDefaultSearchView(context: Context): View {
    return context.verticalLayout {
        lparams(MATCH_PARENT, MATCH_PARENT)
        backgroundColor = ContextCompat.getColor(this.context, R.color.gray_divider)
        textView {
            padding = getDp(16f)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.dark_text_primary))
            text = context.getString(R.string.search_screen_text)
            setTypeface(typeface, Typeface.NORMAL)
        }
    }
}
