/*
 * On a click, calls showReplyContent with a null attachment and then disableActionMode on the
 * activity, then ignores clicks until a runnable posted after delayMs resets the flag.
 */
package ru.brivavia.chat.chats

import android.view.View

class ReplyClearClickListener(val delayMs: Long, val activity: SingleChatActivity) :
    View.OnClickListener {

    private var notClicked: Boolean = true

    override fun onClick(v: View) {
        if (notClicked) {
            notClicked = false
            activity.showReplyContent(attachment = null)
            activity.disableActionMode()
            v.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
