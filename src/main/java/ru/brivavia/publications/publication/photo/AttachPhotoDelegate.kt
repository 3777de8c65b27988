/*
 * Shows device photos as square grid cells with check boxes and keeps the set of picked paths. The
 * delegate claims every String item in the shared adapter, and each holder is sized to one column
 * of the screen width when it is created. A click on a cell reads its path back from the adapter,
 * toggles it in selectedPhotos and reports the new count through the callback. Binding sets each
 * check box from selectedPhotos.
 */
package ru.brivavia.publications.publication.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.data.network.ImageLoader
import ru.kingdom.R

class AttachPhotoDelegate(context: Context, countColumns: Int, private val adapter: DelegationAdapter, private val callback: (Int) -> Unit) : AbsListItemAdapterDelegate<String, Any, AttachPhotoDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Side of each square cell, for example 1080 px / 3 columns = 360 px; countColumns must not be
     * zero, and the value is fixed once the delegate is built.
     */
    private var size = DisplayUtils.getScreenWidth(context) / countColumns
    /**
     * Paths picked by the user, in click order; this list, not the check boxes, holds the
     * selection, since holders are reused for other rows.
     */
    internal val selectedPhotos = arrayListOf<String>()

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
         return item is String
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_attach_photo, parent, false)
        val holder = Holder(view, size)

        holder.itemView.onClick {
            // The state is read before it is flipped, so it decides whether this click adds or
            // removes the path.
            val isAlreadyChecked = holder.cbCheckIcon.isChecked
            val position = holder.adapterPosition
            // A holder whose row was just removed or not yet laid out has no position, and the
            // click is then ignored.
            if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return@onClick
            val item = adapter.getItem(position) as String

            if (isAlreadyChecked) {
                selectedPhotos.remove(item)
            } else {
                selectedPhotos.add(item)
            }

            holder.cbCheckIcon.isChecked = !isAlreadyChecked
            // Gets the count after the change, for example 2 after a third photo is unchecked from
            // three.
            callback.invoke(selectedPhotos.size)
        }

        return holder
    }

    override fun onBindViewHolder(item: String, holder: Holder, payloads: MutableList<Any>) {
        ImageLoader.load(holder.ivImage, item)
        // A recycled holder keeps the check state of its last row, so each bind resets it from
        // selectedPhotos.
        holder.cbCheckIcon.isChecked = selectedPhotos.contains(item)
    }

    class Holder(itemView: View, size: Int) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val ivImage = itemView.findViewById<ImageView>(R.id.ivImage)!!
        val cbCheckIcon = itemView.findViewById<CheckBox>(R.id.cbCheckIcon)!!

        init {
            invalidateViewSize(itemView, size)
        }

        // Makes the cell a square of the given side
        private fun invalidateViewSize(itemView: View, size: Int) {
            // The params come from inflating with the parent, so they are not null here.
            val layoutParams = itemView.layoutParams
            layoutParams.height = size
            layoutParams.width = size
            itemView.layoutParams = layoutParams
            itemView.requestLayout()
        }
    }
}
