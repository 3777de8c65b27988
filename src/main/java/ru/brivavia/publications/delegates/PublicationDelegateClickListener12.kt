/*
 * Forwards a tap on the reposted group to delegate.callback with the holder's position, then
 * blocks repeats until delayMs has elapsed.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener12(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        // The flag belongs to this instance, so other listeners on the same holder are not blocked
        // by it.
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostGroupClick(holder.adapterPosition)
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
