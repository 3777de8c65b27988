/*
 * Reports a link tap to delegate.callback with the holder's position and repost flag, then
 * suppresses repeated taps for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener13(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            // adapterPosition is read at tap time, so the callback gets the holder's current
            // position.
            notClicked = false
            delegate.callback.onLinkClick(holder.adapterPosition, holder.isRepost)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
