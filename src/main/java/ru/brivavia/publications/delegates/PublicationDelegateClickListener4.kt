/*
 * Routes a menu tap to delegate.callback with the holder's menu view and position, then blocks
 * repeat taps for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener4(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onItemMenuClick(holder.ivMenu, holder.adapterPosition)
            // The anonymous Runnable captures this listener, so the listener stays reachable until
            // the reset runs.
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
