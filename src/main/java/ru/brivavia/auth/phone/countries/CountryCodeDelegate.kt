/*
 * Adapter delegate that inflates and binds one list row per CountryCode, showing its code in
 * tvCode and its name in tvTitle. Taps are reported through callback as the row's adapter
 * position, and the activity turns that position back into an item. The click listener is set once
 * per holder in onCreateViewHolder, so it survives rebinding and reads the position only when the
 * row is tapped.
 */
package ru.brivavia.auth.phone.countries

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.auth.CountryCode
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.kingdom.R

class CountryCodeDelegate(context: Context, val callback: (itemPosition: Int) -> Unit) :
    AbsListItemAdapterDelegate<CountryCode, Any, CountryCodeDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Items of any other type are left to other delegates in the same adapter.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is CountryCode
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_countries_codes, parent, false)
        val holder = Holder(view)
        val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            // Ignores repeated clicks until the delay has passed
            private var notClicked = true
            override fun onClick(v: View) {
                // A second tap within DEFAULT_DELAY_MS is dropped, so a fast double tap calls
                // callback only once. The flag belongs to this holder's listener, so each row
                // throttles on its own.
                if (notClicked) {
                    notClicked = false
                    // The position is read at tap time rather than at bind time, so a row that has
                    // moved reports where it is now.
                    callback(holder.adapterPosition)
                    // The reset is posted on the row view itself and runs after delayMs, which
                    // reopens the row for taps.
                    v.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        return holder
    }

    /**
     * Payloads are ignored, so every bind rewrites both texts.
     */
    override fun onBindViewHolder(item: CountryCode, holder: Holder, payloads: MutableList<Any>) {
        holder.tvCode.text = item.code
        holder.tvTitle.text = item.name
    }

    /**
     * Both TextViews are looked up once per holder, not on every bind.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCode: TextView = itemView.findViewById(R.id.tvCode)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    }
}
