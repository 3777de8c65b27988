/*
 * Forwards a reposting-user tap with the holder's position to delegate.callback and suppresses
 * repeats until delayMs passes.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener6(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostUserClick(holder.adapterPosition)
            // Only this Runnable sets the flag back to true, so nothing else reopens the listener.
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
