/*
 * Renders the single add tile of a new group's participants row. The delegate claims only the
 * AddParticipantItem singleton and inflates the tile's layout once per holder. Every tap on the
 * tile goes to Callback.onAddParticipantClick, and binding does nothing because the tile carries
 * no data.
 */
package ru.brivavia.group.modify

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.kingdom.R

/**
 * The "add" tile at the start of a new group's participants row.
 */
class AddParticipantDelegate(context: Context, private val callback: Callback) :
        AbsListItemAdapterDelegate<AddParticipantDelegate.AddParticipantItem, Any, AddParticipantDelegate.Holder>() {

    object AddParticipantItem

    private val inflater = LayoutInflater.from(context)

    /**
     * This is an identity check against the singleton object, so any other item, including each
     * UserViewModel, is left to another delegate.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item === AddParticipantItem

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_group_add_participant, parent, false))
        // The listener is set at creation rather than on bind because the tile has no per-item
        // state.
        holder.itemView.setOnClickListener { callback.onAddParticipantClick() }
        return holder
    }

    override fun onBindViewHolder(item: AddParticipantItem, holder: Holder, payloads: MutableList<Any>) = Unit

    interface Callback {
        fun onAddParticipantClick()
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
