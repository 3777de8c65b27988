/*
 * Passes a user tap with the holder's position to delegate.callback and drops repeated taps until
 * delayMs has elapsed.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener21(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    /**
     * With delayMs 300, taps at 0, 100 and 400 ms produce calls at 0 and 400 only.
     */
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onUserClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
