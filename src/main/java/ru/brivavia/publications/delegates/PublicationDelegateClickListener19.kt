/*
 * Sends a like tap with the holder's position to delegate.callback and drops further taps for
 * delayMs, so a fast double tap registers once.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener19(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onLikeClick(holder.adapterPosition)
            // The reset goes through the clicked view's handler, so the delay runs on that view's
            // queue.
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
