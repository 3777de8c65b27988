/*
 * Binds an announcement source, a group of announcements, into the same story tile layout used for
 * single announcements. Taps are reported by adapter position through the callback. The image and
 * the unviewed indicator are derived from the group and its announcements each time the bind runs.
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
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.brivavia.utils.RandomGradient
import ru.kingdom.R

import timber.log.Timber

class AnnouncementSourceDelegate(
        val context: Context,
        val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<AnnouncementSource, Any, AnnouncementSourceDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is AnnouncementSource

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_publication_announcement, parent, false))

        // Registered once per holder, with the position read at tap time, so recycling the holder
        // does not leave it pointing at an old item.
        holder.itemView.onClick {
            callback(holder.adapterPosition)
        }

        return holder
    }

    override fun onBindViewHolder(item: AnnouncementSource, holder: Holder, payloads: MutableList<Any>) = with(holder) {
        Timber.i("Binding: $item")
        val placeholder = RandomGradient.get()

        tvName.text = item.groupDetail?.title

        // all returns true on an empty list, so a source with no announcements hides the
        // indicator.
        val allViewed = item.announcements.all { it.isViewed }

        // The group's own image wins; if groupDetail or its largeUrl is null, the first
        // announcement's image is used, which needs a non-empty announcements list.
        ImageLoader.loadDrawable(ivImage, item.groupDetail?.largeUrl ?: item.announcements[0].largeUrl, placeholder)

        cardViewActiveIndicator.visibility = if (allViewed) View.GONE else View.VISIBLE
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val cardViewActiveIndicator: CardView = itemView.findViewById(R.id.cardViewActiveIndicator)
    }
}
