/*
 * Reports a user tap with the holder's position to delegate.callback, then ignores repeat taps on
 * this listener until delayMs passes.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener20(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // The position is looked up on each tap, so it follows the holder after it is rebound.
            delegate.callback.onUserClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
