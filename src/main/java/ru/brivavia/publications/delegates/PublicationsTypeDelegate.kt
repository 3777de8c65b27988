/*
 * Turns PublicationsType list items into RecyclerView rows for an AdapterDelegates-based adapter;
 * each row shows a label and has two click targets. Click listeners are attached once per created
 * holder in onCreateViewHolder, not on every bind, so they hold no item data. The callbacks
 * receive only the clicked View, and binding only refreshes the label text.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.publications.PublicationsType
import ru.kingdom.R

class PublicationsTypeDelegate(
    val context: Context,
    val callback: (View) -> Unit,
    val callbackNewPost: (View) -> Unit
) : AbsListItemAdapterDelegate<PublicationsType, Any, PublicationsTypeDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_type, parent, false)
        val holder = Holder(view)
        // Anko hands the clicked View over as nullable, so it is asserted non-null before it is
        // forwarded; a null view would throw here.
        holder.rlType.onClick { callback.invoke(it!!) }
        holder.btnNewPost.onClick { callbackNewPost.invoke(it!!) }
        return holder
    }

    /**
     * Claims only PublicationsType items; any other item is left for the other delegates
     * registered in the same adapter.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is PublicationsType

    override fun onBindViewHolder(
        item: PublicationsType,
        holder: Holder,
        payloads: MutableList<Any>
    ) {
        with(holder) {
            // The label is whatever PublicationsType.toString() returns.
            tvName.text = item.toString()
        }
    }

    /**
     * Views are looked up once per holder; the casts throw if the layout lacks these ids or uses
     * other view types.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById(R.id.tvName) as TextView
        val rlType = itemView.findViewById(R.id.rlType) as RelativeLayout
        val btnNewPost = itemView.findViewById(R.id.btnNewPost) as CardView
    }
}
