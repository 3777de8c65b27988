/*
 * Adapter delegate that shows a fixed row with no data, inflated from item_no_longer_participant,
 * at any list position that holds an Item instance. Binding does nothing because the row has no
 * content that changes per item.
 */
package ru.brivavia.chat.chats.single.settings.participants

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.kingdom.R

class YouNoLongerParticipantDelegate(context: Context) : AbsListItemAdapterDelegate<YouNoLongerParticipantDelegate.Item, Any, YouNoLongerParticipantDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup) = Holder(inflater.inflate(R.layout.item_no_longer_participant, parent, false))

    /**
     * Matches by type only, so every Item in the list renders this same row.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Item
    override fun onBindViewHolder(item: Item, holder: Holder, payloads: MutableList<Any>) {
    }

    class Item

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
