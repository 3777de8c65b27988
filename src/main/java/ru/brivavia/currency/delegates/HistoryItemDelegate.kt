/*
 * Binds Transaction items from a list of mixed items into history rows.
 */
package ru.brivavia.currency.delegates

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.network.response.currency.Transaction
import ru.brivavia.utils.DateUtil
import ru.kingdom.R

import timber.log.Timber

/**
 * The same currencyBitmap is drawn in every row.
 */
class HistoryItemDelegate(context: Context,
                          val currencyBitmap: Bitmap,
                          private val callback: Callback)
    : AbsListItemAdapterDelegate<Transaction, Any, HistoryItemDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Transaction
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {

        val view = inflater.inflate(R.layout.item_balance_transaction, parent, false)
        // The listener is attached once per holder and reads adapterPosition at click time, so a
        // recycled row reports the position it is bound to now.
        return Holder(view).apply {
            itemView.onClick {
                callback.onHistoryItemClick(adapterPosition)
            }
        }

    }

    override fun onBindViewHolder(item: Transaction, viewHolder: Holder, payloads: MutableList<Any>) {

        viewHolder.tvName.text = item.senderName

        // Rows are recycled, so visibility is set in both branches; otherwise an avatar hidden for
        // one item would stay hidden for the next.
        if(item.senderPhoto == null) {
            viewHolder.ivAvatar.visibility = View.GONE
        } else {
            viewHolder.ivAvatar.visibility = View.VISIBLE
            ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.senderPhoto, R.drawable.bg_members_placeholder)
        }

        Timber.i("Item type: ${item.type}")
        // Only the type "accrual" gets a plus sign. Any other type, including null, gets a minus,
        // so an amount of 15 reads "+15" for an accrual and "-15" otherwise.
        viewHolder.tvCurrency.text =  if(item.type == "accrual") "+${item.amount}" else "-${item.amount}"

        if(item.badgeIcon == null) {
            viewHolder.ivBadge.visibility = View.GONE
        } else {
            viewHolder.ivBadge.visibility = View.VISIBLE
            ImageLoader.loadAsCircular(viewHolder.ivBadge, item.badgeIcon, R.drawable.bg_members_placeholder)
        }

        viewHolder.tvBody.text = item.description
        // The division turns the Date's milliseconds into whole seconds before formatting; for
        // example, 1700000000123 becomes 1700000000.
        viewHolder.tvDate.text = DateUtil.getDateStringFromTimestamp(viewHolder.tvDate.context, item.creationDate.time / 1000)
        viewHolder.ivCurrency.setImageBitmap(currencyBitmap)

    }

    /**
     * Looks up each child view once, when the row is created, so binding only sets values.
     */
    class Holder(view: View):RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
        val tvBody: TextView = view.findViewById(R.id.tvBody)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val ivBadge: ImageView = view.findViewById(R.id.ivBadge)
        val tvCurrency: TextView = view.findViewById(R.id.tvCurrency)
        val ivCurrency: ImageView = view.findViewById(R.id.ivCurrency)

    }

    interface Callback{
        fun onHistoryItemClick(position: Int)
    }

}
