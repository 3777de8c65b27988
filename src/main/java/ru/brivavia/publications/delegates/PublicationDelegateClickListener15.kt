/*
 * Forwards a repost tap with the holder's position to delegate.callback, then drops repeat taps
 * for delayMs, so one burst of taps yields one call.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener15(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostClick(holder.adapterPosition)
            // The reset is posted after the callback returns, so the delay counts from the end of
            // that call.
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
