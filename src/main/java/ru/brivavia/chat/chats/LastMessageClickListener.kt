/*
 * Passes the clicked view to activity.goToLastMessage, then ignores clicks on this listener until
 * a runnable posted to that view after delayMs resets the flag.
 */
package ru.brivavia.chat.chats

import android.view.View

class LastMessageClickListener(val delayMs: Long, val activity: SingleChatActivity) :
    View.OnClickListener {

    private var notClicked: Boolean = true

    override fun onClick(v: View) {
        if (notClicked) {
            notClicked = false
            activity.goToLastMessage(v)
            v.postDelayed({ notClicked = true }, delayMs);
        }
    }
}
