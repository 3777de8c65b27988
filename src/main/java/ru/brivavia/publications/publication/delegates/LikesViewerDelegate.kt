/*
 * Shows a single "liked by" row with one user's full name and, when there is more than one like,
 * an extra block for the others. Item bundles that user with the total like count, and binding
 * sets the block's visibility from the count and fills in the name. Clicks carry no position and
 * go straight to two fixed callbacks, one for the named user and one for the others text.
 */
package ru.brivavia.publications.publication.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.publications.Post
import ru.kingdom.R

class LikesViewerDelegate(
    context: Context,
    private val callbackFirst: () -> Unit,
    private val callbackOthers: () -> Unit
) : AbsListItemAdapterDelegate<LikesViewerDelegate.Item, Any, LikesViewerDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Item
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(
            R.layout.item_publication_likes,
            parent,
            false
        )
        val holder = Holder(view)
        holder.tvRandomGuy.onClick { callbackFirst() }
        holder.tvOtherGuys.onClick { callbackOthers() }
        return holder
    }

    override fun onBindViewHolder(item: Item, holder: Holder, payloads: MutableList<Any>) {
        // For example, a count of 3 shows llManyLiked, while a count of 1 or 0 hides it. Both
        // branches assign a value, so a recycled holder never keeps the previous row's state.
        when (item.count > 1) {
            true -> holder.llManyLiked.visibility = View.VISIBLE
            false -> holder.llManyLiked.visibility = View.GONE
        }
        holder.tvRandomGuy.text = item.user.fullName
    }

    /**
     * count is a Long total, and this delegate uses it only in the comparison with 1.
     */
    class Item(
        val user: Post.UserShortInfo,
        val count: Long
    )

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRandomGuy: TextView = itemView.findViewById(R.id.tvRandomGuy) as TextView;
        val tvOtherGuys: TextView = itemView.findViewById(R.id.tvOtherGuys) as TextView;
        val llManyLiked: LinearLayout = itemView.findViewById(R.id.llManyLiked) as LinearLayout;
    }
}
