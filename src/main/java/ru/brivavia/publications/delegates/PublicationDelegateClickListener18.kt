/*
 * Forwards a tap to delegate.callback's repost handler with the holder's position and suppresses
 * repeat taps until delayMs elapses.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener18(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    /**
     * The view argument is used only to schedule the reset; the callback does not receive it.
     */
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
