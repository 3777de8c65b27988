/*
 * Lists attached file URIs as rows, each showing the URI's last path segment and a remove button.
 * Tapping remove deletes the row from the backing items, reports its path to the Callback, and
 * animates the removal.
 */
package ru.brivavia.chat.chats.files

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import ru.brivavia.base.BaseAdapter
import ru.kingdom.R

open class AttachedFilesAdapter(
    context: Context,
    private val callback: Callback
): BaseAdapter<Uri, AttachedFilesAdapter.ImageItemHolder>() {

    protected val inflater: LayoutInflater =  LayoutInflater.from(context)
    /**
     * Kept weakly so the adapter does not by itself hold the context in memory, and any reader
     * must handle a cleared reference.
     */
    protected val context: WeakReference<Context> = WeakReference(context)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ImageItemHolder {
        val view = inflater.inflate(R.layout.item_attach_file, viewGroup, false)

        val holder = ImageItemHolder(view)

        // The listener is set once per holder and reads adapterPosition at click time, because
        // positions shift as rows are removed.
        view.findViewById<ImageView>(ru.brivavia.app.R.id.ivRemove).setOnClickListener {
            val position = holder.adapterPosition
            // NO_POSITION means the holder's item is already gone, for example during a removal
            // animation, so the click is ignored instead of removing the wrong row.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            callback.onFileRemoved(items.removeAt(position).path!!)
            notifyItemRemoved(position)
        }

        return holder
    }

    override fun onBindViewHolder(holder: ImageItemHolder, position: Int) {
        val item = getItem(position)

        // lastPathSegment is null for a URI without a path, and the name then shows blank.
        holder.itemView.findViewById<TextView>(ru.brivavia.app.R.id.tvFileName).text = item!!.lastPathSegment
    }

    interface Callback {
        fun onFileRemoved(path: String)
    }

    class ImageItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
