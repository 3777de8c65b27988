/*
 * Adapter delegate that renders each CompanyNetwork in a mixed item list as a row showing its
 * title, and reports a row tap to the callback as the holder's adapter position. The list owner
 * maps that position back to an item, because the delegate keeps no reference to the bound item.
 */
package ru.brivavia.auth.phone.companies

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.auth.CompanyNetwork
import ru.kingdom.R

class CompanyDelegate(context: Context,
                      val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<CompanyNetwork, Any, CompanyDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only CompanyNetwork items are claimed, so other item types in the same adapter fall to other
     * delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is CompanyNetwork
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_company, parent, false)
        return Holder(view).apply {
            // The listener is set once per holder and reads the position at tap time, so recycled
            // holders still report their current row.
            itemView.onClick { callback(adapterPosition) }
        }
    }

    override fun onBindViewHolder(item: CompanyNetwork, holder: Holder, payloads: MutableList<Any>) {
        // The company title goes into the view with id tvAddress.
        holder.tvAddress.text = item.title
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAddress = itemView.findViewById<View>(R.id.tvAddress) as TextView
    }
}
