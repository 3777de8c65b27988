/*
 * Reports an announcement image tap with the holder's position to delegate.callback, then blocks
 * repeated taps on this listener for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener8(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    /**
     * Click handling and the posted reset both run on the main thread, so the flag check and set
     * need no locking.
     */
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onAnnouncementImageClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
