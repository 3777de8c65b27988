/*
 * Shows the new-messages divider row in a chat list. The delegate claims the item equal to the
 * NEW_MESSAGES marker string, inflates the bar layout and sets a fixed label.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.kingdom.R

class NewMessagesBarDelegate(context: Context) : AbstractAdapterDelegate<String, Any, NewMessagesBarDelegate.Holder>() {

    companion object {
        const val NEW_MESSAGES = "NEW_MESSAGES"
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(ru.brivavia.app.R.id.textView)
    }

    /**
     * Built once from the constructor context and reused for every holder this delegate creates.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only the exact marker string matches, so any other string item is left to other delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is String && item == NEW_MESSAGES

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_new_messages_bar, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, item: String, payloads: MutableList<Any>) {
        // The label is constant, so the item and payloads are ignored and every bind shows the
        // same text.
        holder.text.setText(R.string.chat_new_messages)
    }


}
