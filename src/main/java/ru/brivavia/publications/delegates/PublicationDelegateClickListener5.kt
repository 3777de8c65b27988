/*
 * Reports a post tap with the holder's position to delegate.listCallback, then drops further taps
 * on this listener for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener5(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // listCallback must be set by the time of the tap, since !! throws on null.
            delegate.listCallback!!.onPostClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
