package ru.brivavia.feedback

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import ru.kingdom.R

/**
 * Tells the user the feedback was sent. OK, or leaving the dialog, goes to the callback; after a
 * re-creation the hosting activity is the callback if it implements Callback.
 */
class FeedbackPopupDialog : DialogFragment() {

    private var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.feedback_sent_title)
                .setMessage(R.string.feedback_sent_text)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    (callback ?: activity as? Callback)?.onOkClick()
                }
                .create()
    }

    interface Callback {
        fun onOkClick()
    }

    companion object {
        fun newInstance(callback: Callback) = FeedbackPopupDialog().apply {
            this.callback = callback
        }
    }
}
