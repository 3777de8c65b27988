/*
 * Forwards a tap on the reposting user to delegate.callback with the holder's position, then
 * blocks repeats for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener22(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        // A false flag makes the whole handler a no-op, so taps during the window are discarded
        // rather than queued.
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostUserClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
