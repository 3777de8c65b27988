/*
 * Renders AddButton entries in an AdapterDelegates RecyclerView adapter whose items are typed as
 * Any. isForViewType sends AddButton items here, onCreateViewHolder inflates the row and attaches
 * the click handler once, and onBindViewHolder sets the label. A tap passes the row's adapter
 * position to callback.
 */
package ru.brivavia.user.resume.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.kingdom.R

import timber.log.Timber

class AddButtonDelegate(val context: Context, val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<AddButton, Any, AddButtonDelegate.Holder>() {

    private var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is AddButton
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_add_button, parent, false)
        // adapterPosition is read when the row is tapped, not when it is bound, so a reused holder
        // reports its current row.
        val holder = Holder(view).apply {
            llBase.onClick {
                callback(adapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(item: AddButton, holder: Holder, payloads: MutableList<Any>) {
        Timber.i("onBindViewHolder")

        // isWork selects the work or university label, and the two branches cover both Boolean
        // values.
        if (item.isWork) {
            holder.tvButton.setText(R.string.resume_add_button_work)
        } else if (!item.isWork) {
            holder.tvButton.setText(R.string.resume_add_button_uni)
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llBase = itemView.findViewById<LinearLayout>(R.id.llBase)!!
        val tvButton = itemView.findViewById<TextView>(R.id.tvButton)!!
    }
}
