/*
 * Calls activity.backToOrdinaryMode on a click, then ignores clicks on this listener until a
 * runnable posted to the view after delayMs resets the flag.
 */
package ru.brivavia.chat.chats

import android.view.View

class OrdinaryModeClickListener(private val delayMs: Long, val activity: SingleChatActivity) :
    View.OnClickListener {

    private var notClicked: Boolean = true

    override fun onClick(v: View) {
        if (notClicked) {
            notClicked = false
            activity.backToOrdinaryMode()
            v.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
