/*
 * Shows University entries as rows in the Any-typed delegate adapter, using the work-entry row
 * layout. onCreateViewHolder inflates each row and attaches its click handler once.
 * onBindViewHolder fills in the title and description, and getPeriodText turns the completion date
 * into a month-and-year label. A tap passes the row's adapter position to callback.
 */
package ru.brivavia.user.resume.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import org.jetbrains.anko.onClick

import ru.brivavia.users.University
import ru.kingdom.R

class UniversityDelegate(val context: Context, val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<University, Any, UniversityDelegate.Holder>() {

    private var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is University
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_resume_work, parent, false)
        val holder = Holder(view).apply {
            rlBase.onClick {
                callback(adapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(item: University, holder: Holder, payloads: MutableList<Any>) {
        holder.tvTitle.setText(item.title)
        holder.tvText.setText(item.description)

        // Binding needs dateCompletion to be non-null, because a null value throws here.
        holder.tvPeriod.setText(getPeriodText(item.dateCompletion!!))
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)!!
        val tvText = itemView.findViewById<TextView>(R.id.tvText)!!
        val tvPeriod = itemView.findViewById<TextView>(R.id.tvPeriod)!!
        /**
         * Each lookup is force-unwrapped, so a layout that lacks one of these IDs fails when the
         * holder is created.
         */
        val rlBase = itemView.findViewById<RelativeLayout>(R.id.rlBase)!!
    }

    private fun formatDate(calendar: Calendar) : String {
        // "MMMM yyyy" gives the full month name and a four-digit year in the default locale, so a
        // date in March 2020 becomes "March 2020" in English.
        val f = SimpleDateFormat("MMMM yyyy")
        f.setCalendar(calendar)
        return f.format(calendar.time)
    }

    /**
     * The Date is wrapped in a GregorianCalendar because formatDate takes a Calendar.
     */
    private fun getPeriodText(thing: Date) : String {
        val cStart = GregorianCalendar()
        cStart.time = thing

        return formatDate(cStart)
    }
}
