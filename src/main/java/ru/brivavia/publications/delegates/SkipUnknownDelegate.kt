/*
 * Catch-all AdapterDelegates delegate that accepts any item, inflates item_unknown for it and
 * binds nothing.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.kingdom.R

class SkipUnknownDelegate(
    val context: Context
) : AbsListItemAdapterDelegate<Any, Any, SkipUnknownDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_unknown, parent, false)
        return Holder(view)
    }

    /**
     * Always true, so this delegate has to be registered after the specific delegates; the manager
     * picks the first delegate that matches, and placed earlier this one would claim every row.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = true

    override fun onBindViewHolder(
        item: Any,
        holder: Holder,
        payloads: MutableList<Any>
    ) {

    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
