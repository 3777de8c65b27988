package ru.brivavia.group.list

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import org.jetbrains.anko.onClick
import ru.brivavia.base.BaseAdapter
import ru.brivavia.data.network.ImageLoader
import ru.kingdom.R

class SearchViewAdapter(context: Context, val callback: (Int) -> Unit) : BaseAdapter<GroupViewModel, SearchViewAdapter.Holder>() {
    internal var inflater: LayoutInflater = LayoutInflater.from(context)

    private val searchTextColor = ContextCompat.getColor(context, R.color.dark_text_primary)
    private var searchText = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = inflater.inflate(R.layout.item_group_search, parent, false)

        val holder = Holder(v)

        // The position is read at click time, so it follows moves. A click on an item removed
        // before layout (RecyclerView.NO_POSITION) is ignored.
        holder.itemView.onClick { if (holder.adapterPosition != RecyclerView.NO_POSITION) callback(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val vm = items[position]
        ImageLoader.loadAsCircular(holder.ivAvatar, vm.imageUrl, R.drawable.ic_placeholder_group)

        val str = vm.title

        if (str != null) {
            val spanText = SpannableString(str)

            // searchText is already lowercased in replaceAll. The match is found on the original
            // title, so the offsets fit it. For example, title "Sales Team" with search "team" gives start 6
            // and a span of 6..10.
            val startPos = str.indexOf(searchText, ignoreCase = true)

            if (startPos > -1)
                spanText.setSpan(ForegroundColorSpan(searchTextColor), startPos, searchText.length + startPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            holder.tvTitle.text = spanText
        } else {
            holder.tvTitle.text = vm.title
        }
    }

    fun replaceAll(searchText: String, items: MutableList<GroupViewModel>) {
        // The text is stored lowercased so each bind matches case-insensitively. It takes effect
        // when replaceAll(items) rebinds.
        this.searchText = searchText.toLowerCase(Locale.ROOT)
        replaceAll(items)
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val ivAvatar: ImageView = v.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvTitle: TextView = v.findViewById(ru.brivavia.app.R.id.tvTitle)
    }
}
