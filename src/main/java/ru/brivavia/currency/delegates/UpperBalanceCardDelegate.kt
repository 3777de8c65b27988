/*
 * Renders a WalletStateObject as a card showing the wallet balance, the currency icon passed in at
 * construction, and two clickable areas. isForViewType claims the item, and onCreateViewHolder
 * inflates the card and attaches the shop and instruction listeners once per holder.
 * onBindViewHolder only refreshes the balance text and the icon.
 */
package ru.brivavia.currency.delegates

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.network.response.currency.WalletStateObject
import ru.kingdom.R

class UpperBalanceCardDelegate(context: Context,
                               val currencyBitmap: Bitmap,
                               private val callback: Callback)
    : AbsListItemAdapterDelegate<WalletStateObject, Any, UpperBalanceCardDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)


    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is WalletStateObject
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {

        val view = inflater.inflate(R.layout.item_upper_balance_card, parent, false)
        // The listeners are set here rather than in onBindViewHolder, so rebinding never adds more
        // of them; neither one needs the item or its position.
        return Holder(view).apply {

            btnShop.onClick {
                callback.onShopClick()
            }

            rlInstruction.onClick {
                callback.onInstructionClick()
            }

        }

    }

    override fun onBindViewHolder(item: WalletStateObject, viewHolder: Holder, payloads: MutableList<Any>) {

        // The balance is shown exactly as toString renders it, with no extra formatting.
        viewHolder.tvBalance.text = item.wallet.balance.toString()
        viewHolder.ivBalance.setImageBitmap(currencyBitmap)

    }

    class Holder(view: View):RecyclerView.ViewHolder(view) {
        val rlInstruction: RelativeLayout = view.findViewById(R.id.rlInstruction)
        val ivBalance: ImageView = view.findViewById(R.id.ivBalance)
        val tvBalance: TextView = view.findViewById(R.id.tvBalance)
        val btnShop: Button = view.findViewById(R.id.btnShop)

    }

    /**
     * Both callbacks take no arguments, because the card gives no item data to the handler.
     */
    interface Callback{
        fun onShopClick()
        fun onInstructionClick()
    }
}
