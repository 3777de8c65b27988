/*
 * Forwards a click to activity.onAttachVideoClick, then ignores clicks on this listener until a
 * runnable posted to the view after delayMs resets the flag.
 */
package ru.brivavia.chat.chats

import android.view.View

class AttachVideoClickListener(val delayMs: Long, val activity: SingleChatActivity) :
    View.OnClickListener {

    private var notClicked: Boolean = true

    override fun onClick(v: View) {
        if (notClicked) {
            notClicked = false
            activity.onAttachVideoClick()
            v.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
