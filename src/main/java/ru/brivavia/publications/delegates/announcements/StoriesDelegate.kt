/*
 * Renders a horizontal strip of stories as one row of an outer list. Each Item carries optional
 * announcements and sources, and its holder owns a nested DelegationAdapter that shows them with
 * AnnouncementDelegate and AnnouncementSourceDelegate. Binding passes the lists to setGroupsData,
 * which sorts them for display and keeps a second, unsorted order in indexed. Taps arrive from the
 * inner delegates as adapter positions and are turned into items through adapter.items. They are
 * then reported to the Callback with the item's index in indexed.
 */
package ru.brivavia.publications.delegates.announcements

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.kingdom.R

import timber.log.Timber

class StoriesDelegate(
        context: Context,
        private val callback: Callback
) : AbsListItemAdapterDelegate<StoriesDelegate.Item, Any, StoriesDelegate.Holder>() {

    interface Callback {
        fun onAnnouncementClick(announcement: Announcement, position: Int)
        fun onAnnouncementSourceClick(announcementSource: AnnouncementSource, position: Int)
    }

    class Holder(itemView: View, callback: Callback) : RecyclerView.ViewHolder(itemView) {
        val rvGroups: RecyclerView = itemView.findViewById(R.id.rvGroups)

        /**
         * Each outer holder has its own inner adapter, so a recycled row replaces its contents
         * through setGroupsData instead of creating a new list.
         */
        val adapter = DelegationAdapter()
        var indexed = listOf<Any>()

        init {
            rvGroups.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            rvGroups.adapter = adapter

            val delegatesManager: AdapterDelegatesManager<List<Any>> = adapter.delegatesManager

            // addDelegate returns the manager itself, so the following addDelegate call registers
            // on the same manager.
            val announcementDelegate = delegatesManager.addDelegate(AnnouncementDelegate(itemView.context) {
                val item = adapter.items[it] as Announcement
                callback.onAnnouncementClick(item, indexed.indexOf(item))
            })
            // Positions index the entries unsorted with sources first, as the callback's list of all stories is
            announcementDelegate.addDelegate(AnnouncementSourceDelegate(itemView.context) {
                val item = adapter.items[it] as AnnouncementSource
                callback.onAnnouncementSourceClick(item, indexed.indexOf(item))
            })
        }

        internal fun setGroupsData(announcements: List<Announcement>?, sources: List<AnnouncementSource>?) {
            val all = announcements.orEmpty() + sources.orEmpty()

            // Example: announcements [A1 viewed, A2 unviewed] and sources [S1 unviewed] give
            // indexed [S1, A1, A2] and display order [A2, S1, A1]; tapping adapter position 0
            // reports A2 with index 2.
            indexed = sources.orEmpty() + announcements.orEmpty()

            // Unviewed entries go first
            val result = all.sortedBy {
                // The key is false for unviewed entries; sortedBy orders false before true and
                // keeps the original order otherwise, so within each group announcements stay
                // ahead of sources.
                when (it) {
                    is Announcement -> it.isViewed
                    else -> (it as AnnouncementSource).announcements.all { announ -> announ.isViewed }
                }
            }

            Timber.i("Replacing all")

            adapter.apply {
                replaceAll(result)
                notifyDataSetChanged()
            }.apply {
                when (result.isEmpty()) {
                    true -> rvGroups.visibility = View.GONE
                    false -> rvGroups.visibility = View.VISIBLE
                }
            }
        }
    }

    class Item(val announcements: List<Announcement>?,
               val sources: List<AnnouncementSource>?)

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Item

    override fun onCreateViewHolder(parent: ViewGroup) = Holder(inflater.inflate(R.layout.item_publication_stories, parent, false), callback)

    override fun onBindViewHolder(item: Item, holder: Holder, payloads: MutableList<Any>) {
        Timber.i("Setting StoriesDelegate from MainPublications")
        holder.setGroupsData(item.announcements, item.sources)
    }
}
