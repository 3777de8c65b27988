/*
 * Submits the text typed in etLogin as a new variant for the holder's position, clears the field,
 * and blocks repeat taps for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PublicationDelegateClickListener16(private val delayMs: Long, private val delegate: PublicationDelegate, private val holder: PublicationDelegate.Holder) : View.OnClickListener{

    // Blocks repeated clicks until delayMs has passed
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // The text is read before the field is cleared; swapping these two lines would pass
            // the cleared text instead.
            delegate.callback.onAddNewVariant(holder.etLogin.text.toString(), holder.adapterPosition)
            holder.etLogin.setText("")
            view.postDelayed(object : Runnable {
                override fun run() {
                    notClicked = true
                }
            }, delayMs)
        }
    }
}
