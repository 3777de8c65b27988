/*
 * Shows user search results with avatars and colours the first occurrence of the query inside each
 * full name. replaceAll stores the query in lowercase, then replaces the items through the base
 * adapter, so the highlight and the data change together. A tap passes the holder's adapter
 * position to the callback.
 */
package ru.brivavia.main.contacts

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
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
import ru.brivavia.users.User
import ru.kingdom.R

class ContactsSearchViewAdapter(context: Context,private val callback:(Int)->Unit) :
    BaseAdapter<User, ContactsSearchViewAdapter.Holder>() {
    private val searchTextColor = ContextCompat.getColor(context, R.color.dark_text_primary)

    internal var inflater = LayoutInflater.from(context)
    private var searchText: String = ""


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = inflater.inflate(R.layout.item_contact_search, parent, false)
        return Holder(itemView).apply {
            itemView.onClick {
                // adapterPosition is read at click time and can be RecyclerView.NO_POSITION if the
                // holder is being removed.
                callback(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = items[position]
        ImageLoader.loadAsCircular(
            holder.ivAvatar, user.avatar?.thumbX2,
            R.drawable.bg_members_placeholder
        )
        val string = SpannableString(user.fullName)
        // The match ignores case: for the name "Anna Ivanova" and the query "iva", fPos is 5 and
        // the span covers 5..8, which colours "Iva".
        val fPos = user.fullName.toLowerCase().indexOf(searchText.toLowerCase())
        // When there is no match, fPos is -1 and the name is shown without colouring.
        if (fPos > -1) {
            string.setSpan(
                ForegroundColorSpan(searchTextColor),
                fPos,
                fPos + searchText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        holder.tvName.text = string
    }


    fun replaceAll(searchText: String, items: List<User>) {
        this.searchText = searchText.toLowerCase(Locale.ROOT)
        replaceAll(items)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvName: TextView = view.findViewById(ru.brivavia.app.R.id.tvName)
    }
}
