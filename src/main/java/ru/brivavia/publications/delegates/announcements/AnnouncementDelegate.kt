/*
 * Binds a single announcement into a story tile for a RecyclerView adapter built from adapter
 * delegates. It claims any list item that is an Announcement, inflates the tile, and shows its
 * title and large image over a random gradient placeholder. Taps are reported by adapter position
 * through the supplied callback.
 */
package ru.brivavia.publications.delegates.announcements

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.utils.RandomGradient
import ru.kingdom.R

import timber.log.Timber

class AnnouncementDelegate(
        val context: Context,
        val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<Announcement, Any, AnnouncementDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Announcement

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_publication_announcement, parent, false))

        // The listener is set once per holder and reads adapterPosition at tap time, so it follows
        // whatever item the recycled holder currently shows.
        holder.itemView.onClick {
            callback(holder.adapterPosition)
        }

        return holder
    }

    override fun onBindViewHolder(item: Announcement, holder: Holder, payloads: MutableList<Any>) = with(holder) {
        tvName.text = item.title
        val placeholder = RandomGradient.get()

        ImageLoader.loadDrawable(ivImage, item.largeUrl, placeholder)

        Timber.i("Reloading AnnouncementDelegate from MainPublications: ${item.isViewed}")
        // The indicator shows only while the announcement is unviewed; for example, isViewed false
        // makes it VISIBLE.
        cardViewActiveIndicator.visibility = if (item.isViewed) View.GONE else View.VISIBLE
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val cardViewActiveIndicator: CardView = itemView.findViewById(R.id.cardViewActiveIndicator)
    }
}
