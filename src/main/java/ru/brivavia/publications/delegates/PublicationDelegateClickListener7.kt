/*
 * Sends an add-to-calendar tap with the holder's position to delegate.callback, then ignores
 * further taps on this listener for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener7(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // Without the flag, a quick double tap would call the handler twice for the same item.
            delegate.callback.onAddEventToCalendarClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
