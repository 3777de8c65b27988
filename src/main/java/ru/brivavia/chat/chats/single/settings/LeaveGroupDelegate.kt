/*
 * Renders a clickable "leave group" row in a RecyclerView. The delegate claims list entries that
 * are Item instances and inflates the row layout. A tap anywhere on the row goes to the Callback,
 * and nothing is bound per item.
 */
package ru.brivavia.chat.chats.single.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.kingdom.R

class LeaveGroupDelegate(context: Context, private val callback: Callback) : AbstractAdapterDelegate<Any, Any, RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: Any, payloads: MutableList<Any?>) {
        // These casts rely on isForViewType having matched and on the holder coming from
        // onCreateViewHolder below; any other types throw ClassCastException.
        onBindViewHolder(holder as Holder, item as Item, payloads as List<Any?>)
    }

    override fun isForViewType(item: Any, items: MutableList<Any?>, position: Int): Boolean {
        return item is Item
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_leave_group, parent, false)
        val holder = Holder(view)
        // The listener is attached once at creation rather than at bind, because the row carries
        // no item data to pass on.
        view.setOnClickListener {callback.onLeaveGroupClick()}
        return holder
    }

    protected fun onBindViewHolder(holder: Holder, item: Item, payloads: List<Any?>) {
        // The row has no data to bind.
    }

    interface Callback {
        fun onLeaveGroupClick()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Has no fields; only its type marks a list position as this row.
     */
    class Item
}
