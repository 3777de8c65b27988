/*
 * Passes a group tap with the holder's position to delegate.callback, then suppresses further taps
 * on this listener for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener11(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onGroupClick(holder.adapterPosition)
            // The reset is posted to the view's message queue, so it runs on the main thread after
            // delayMs.
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
