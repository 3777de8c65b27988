/*
 * Sends a tap to listCallback's share handler with the holder's share view and position, then
 * drops further taps until delayMs elapses.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener1(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener {

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // listCallback must be non-null by the time of the tap, since !! throws on null.
            delegate.listCallback!!.onItemShareClick(holder.ivShare, holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
