/*
 * RecyclerView adapter that routes view creation, binding and recycling callbacks through an
 * AdapterDelegatesManager over the items list. It registers a fallback delegate under type 999.
 * Any position whose view type lookup throws is given type 999. Binding errors are logged instead
 * of thrown.
 */
package ru.brivavia.base

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager
import ru.brivavia.MainApp
import ru.brivavia.publications.delegates.SkipUnknownDelegate
import timber.log.Timber

open class DelegationAdapter : BaseAdapter<Any, RecyclerView.ViewHolder>() {

    /**
     * Subclasses register their own delegates here; the manager works on the same List<Any> items
     * the adapter binds.
     */
    val delegatesManager = AdapterDelegatesManager<List<Any>>()

    init {
        val appCont = MainApp.instance.applicationContext
        // 999 is the view type for items no delegate can handle
        delegatesManager.addDelegate(999, SkipUnknownDelegate(appCont))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = delegatesManager.onCreateViewHolder(parent, viewType)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(items, position, holder, null)
    }

    /**
     * An empty payload list causes a full rebind. A non-empty list is passed to the delegates for
     * a partial update. Any exception from either path is logged and swallowed, leaving the row as
     * it was.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        try {
            if (payloads.isEmpty()) {
                this.onBindViewHolder(holder, position)
            } else {
                if (!payloads.isEmpty()) {
                    delegatesManager.onBindViewHolder(items, position, holder, payloads)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * When no registered delegate claims an item, the manager throws; the item is then mapped to
     * 999 so the skip delegate handles it.
     */
    override fun getItemViewType(position: Int): Int {
        return try {
            delegatesManager.getItemViewType(items, position)
        } catch (e: Exception) {
            e.printStackTrace()
            999
        }

    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        delegatesManager.onViewRecycled(holder)
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return delegatesManager.onFailedToRecycleView(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        delegatesManager.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        delegatesManager.onViewDetachedFromWindow(holder)
    }
}
