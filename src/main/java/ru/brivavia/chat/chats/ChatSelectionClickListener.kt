/*
 * On a click, calls DisplayUtils.hideSoftKeyboard on the activity and then opens chat selection
 * with sendAttachment set to true. Further clicks on this listener are ignored until a runnable
 * posted to the view resets the flag after delayMs.
 */
package ru.brivavia.chat.chats

import android.app.Activity
import android.view.View

import ru.brivavia.base.extensions.DisplayUtils

class ChatSelectionClickListener(
    private val delayMs: Long,
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked: Boolean = true

    override fun onClick(v: View) {
        if (notClicked) {
            notClicked = false
            DisplayUtils.hideSoftKeyboard(activity as Activity)
            activity.startChatSelectionActivity(sendAttachment = true)
            v.postDelayed({ notClicked = true }, delayMs);
        }
    }
}
