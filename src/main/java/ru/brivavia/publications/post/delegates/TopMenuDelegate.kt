/*
 * Adapter delegate that draws TopMenuItem entries in a RecyclerView as icon buttons and reports
 * taps by adapter position. onCreateViewHolder inflates a row and attaches its click listener once
 * per holder. onBindViewHolder then fills in the label, icon, visibility and bar tint from the
 * item each time the row is bound. Active items show their label and a coloured bottom bar, and
 * inactive ones hide both. The callback gets only the position, so the caller has to map it back
 * to an item.
 */
package ru.brivavia.publications.post.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.onClick

import ru.kingdom.R

class TopMenuDelegate(val context: Context, val callback: ((Int) -> Unit)) : AbsListItemAdapterDelegate<TopMenuItem, Any, TopMenuDelegate.Holder>() {


    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Claims every TopMenuItem, so other delegates in the same adapter can handle the other item
     * types.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is TopMenuItem

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_menu_edit_post, parent, false) )
        // The listener is set once and reads adapterPosition at click time, so a recycled holder
        // reports its current row. While the row is being removed, this can be
        // RecyclerView.NO_POSITION (-1).
        holder.itemView.onClick {
            callback(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(item: TopMenuItem, holder: Holder, payloads: MutableList<Any>) {
        // Показываем тект, только если он передан корректно:
        when (item.text) {
            is String -> holder.tvName.text = item.text as String
            is Int -> holder.tvName.setText(item.text as Int)
        }

        // item.icon is a drawable resource id.
        holder.ivIcon.setImageResource(item.icon)
        // bottomBar и tvName - будем показывать-прятать:
        when (item.active) {
            true -> {
                holder.tvName.visibility = View.VISIBLE
                holder.bottomBar.visibility = View.VISIBLE
            }
            // GONE rather than INVISIBLE, so the hidden label and bar take no layout space.
            false -> {
                holder.tvName.visibility = View.GONE
                holder.bottomBar.visibility = View.GONE
            }
        }
        // Закрашиваем полосу цветом в зависимости от типа новости:
        val drawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.background_big_button)
        // The !! throws if the drawable cannot be loaded. Wrapping gives a drawable that
        // DrawableCompat can tint on older API levels.
        val wrapDrawable = DrawableCompat.wrap(drawable!!)
        // item.color is a colour resource id, resolved with the delegate's context. For example,
        // EVENT gives R.color.post_event.
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, item.color) )
        holder.bottomBar.backgroundDrawable = wrapDrawable


    }


    /**
     * Looks up the child views once per inflated row, so binding does not repeat findViewById.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tvName: TextView = itemView.findViewById(R.id.buttonNewPostText)
        val ivIcon: ImageView = itemView.findViewById(R.id.buttonNewPostIcon)
        val bottomBar: View = itemView.findViewById(R.id.buttonNewPostView)
        val buttonNewPost: RelativeLayout = itemView.findViewById(R.id.buttonNewPost)

    }


}
