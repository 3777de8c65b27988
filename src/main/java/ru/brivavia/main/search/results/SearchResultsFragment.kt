/*
 * Lists found tags in a RecyclerView that has an empty-state text. The tags live in the adapter,
 * which is created with the fragment and outlives its view. The view references are nulled in
 * onDestroyView, so updateEmptyState only touches views that exist. Each bound row opens its tag
 * by logging an analytics event and starting an ACTION_VIEW intent on the encoded label, with the
 * intent restricted to the app's own package.
 */
package ru.brivavia.main.search.results

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import ru.brivavia.topic.Topic
import ru.kingdom.R

/**
 * The tags tab of the search screen. SearchActivity pushes the found tags in with onAddTags; a tap
 * opens the publications of that tag through its brivavia://tags link.
 */
class SearchResultsFragment : Fragment() {

    companion object {
        private const val TAGS_URI = "brivavia://tags/"

        /**
         * Creates the fragment with no arguments; the tags arrive later, through onAddTags.
         */
        fun openForTag() = SearchResultsFragment()
    }

    private val adapter = TagsAdapter()
    private var rvTags: RecyclerView? = null
    private var tvEmpty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_search_results, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rvTags = view.findViewById<RecyclerView>(R.id.rvTags).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        tvEmpty = view.findViewById(R.id.tvEmpty)
        // This is needed on view creation because onAddTags may have run while both view fields
        // were null, which left the visibility unset.
        updateEmptyState()
    }

    override fun onDestroyView() {
        rvTags = null
        tvEmpty = null
        super.onDestroyView()
    }

    /**
     * Replaces the shown tags; may come before the view exists, the list is kept for it.
     */
    fun onAddTags(tags: List<Topic>) {
        adapter.tags = tags
        // The whole list is replaced, so a full refresh is used. An empty list shows the empty
        // text instead of the list.
        adapter.notifyDataSetChanged()
        updateEmptyState()
    }

    private fun updateEmptyState() {
        val empty = adapter.tags.isEmpty()
        tvEmpty?.visibility = if (empty) View.VISIBLE else View.GONE
        rvTags?.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun openTag(topic: Topic) {
        Amplitude.getInstance().logEvent("Search: clicked on tag")
        // Uri.encode escapes the label, so spaces or slashes in it stay inside the path segment
        // after the tags prefix. setPackage keeps the intent within this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(TAGS_URI + Uri.encode(topic.label)))
                .setPackage(requireContext().packageName)
        startActivity(intent)
    }

    private inner class TagsAdapter : RecyclerView.Adapter<TagHolder>() {
        var tags: List<Topic> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                TagHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_tag, parent, false))

        override fun onBindViewHolder(holder: TagHolder, position: Int) {
            val topic = tags[position]
            // The listener is replaced on every bind, so a recycled holder opens the tag now at
            // its position.
            holder.tvTag.text = getString(R.string.search_tag_format, topic.label)
            holder.itemView.setOnClickListener { openTag(topic) }
        }

        override fun getItemCount() = tags.size
    }

    private class TagHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTag: TextView = view.findViewById(R.id.tvTag)
    }
}
