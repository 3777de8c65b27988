/*
 * Sends a details tap with the holder's position to delegate.callback and ignores further taps on
 * this listener until delayMs passes.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener14(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onDetailsClick(holder.adapterPosition)
            // Until this reset runs, every tap fails the if check and does nothing.
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
