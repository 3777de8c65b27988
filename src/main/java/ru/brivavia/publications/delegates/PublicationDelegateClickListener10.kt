/*
 * Reports a badge tap with the holder's position and repost flag to delegate.callback, ignoring
 * repeat taps on this listener for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener10(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onBadgeClick(holder.adapterPosition, holder.isRepost)
            // With delayMs 500, a tap 200 ms later is dropped, while one 600 ms later is handled.
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
