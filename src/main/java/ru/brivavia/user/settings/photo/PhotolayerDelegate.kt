/*
 * Renders Photolayer items in a RecyclerView whose adapter is built from adapter delegates, and
 * claims every item that is a Photolayer. Each holder gets a debounced click listener that reports
 * the adapter position to itemClickListener. Binding sets the image, the "no photolayer" text and
 * the active and inactive markers from the item's imageUrl and isActive.
 */
package ru.brivavia.user.settings.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.network.response.Photolayer
import ru.kingdom.R

class PhotolayerDelegate(
    context: Context,
    private val itemClickListener: (position: Int) -> Unit
) : AbsListItemAdapterDelegate<Photolayer, Any, PhotolayerDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) =
        item is Photolayer

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_photolayer, parent, false))
        holder.itemView.setOnClickListener(object :
            View.OnClickListener {
            // Ignores repeated clicks until the delay has passed
            private var notClicked = true
            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    // adapterPosition is read at click time, so it reflects moves made since
                    // binding; it can be RecyclerView.NO_POSITION, which is passed on unchanged.
                    itemClickListener(holder.adapterPosition)
                    v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        return holder
    }

    override fun onBindViewHolder(
        item: Photolayer,
        holder: Holder,
        payloads: MutableList<Any>
    ) {
        // Both URL branches set the image and the text visibility, so a recycled holder keeps
        // nothing from its previous item; clearing the drawable in the null case serves the same
        // purpose.
        if (item.imageUrl != null) {
            ImageLoader.loadAsCircular(
                holder.ivPhotolayer, item.imageUrl,
                R.drawable.ic_photolayer_back
            )
            holder.tvNoPhotolayer.visibility = View.GONE
        }

        if (item.imageUrl == null) {
            holder.ivPhotolayer.setImageDrawable(null)
            holder.tvNoPhotolayer.visibility = View.VISIBLE
        }

        // Exactly one of the two markers is visible for any item.
        if (item.isActive) {
            holder.ivPhotolayerActive.visibility = View.VISIBLE
            holder.ivPhotolayerInactive.visibility = View.GONE
        } else if (!item.isActive) {
            holder.ivPhotolayerActive.visibility = View.GONE
            holder.ivPhotolayerInactive.visibility = View.VISIBLE
        }
    }

    /**
     * Each view is looked up once per holder rather than on every bind.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPhotolayer: ImageView = itemView.findViewById(R.id.ivPhotolayer)
        val ivPhotolayerActive: ImageView = itemView.findViewById(R.id.ivActivePhotolayer)
        val ivPhotolayerInactive: ImageView = itemView.findViewById(R.id.ivInactivePhotolayer)
        val tvNoPhotolayer: TextView = itemView.findViewById(R.id.tvNoPhotolayer)
    }
}
