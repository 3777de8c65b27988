/*
 * Shows Work entries in the Any-typed delegate adapter, using the same row layout as university
 * entries. Binding fills in the title and description. getPeriodText then builds "start — end,
 * duration" from the item's Period, or "start — present" when the period has no end. A tap passes
 * the row's adapter position to callback.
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

import java.util.Calendar
import java.util.GregorianCalendar

import org.jetbrains.anko.onClick

import ru.brivavia.users.Period
import ru.brivavia.users.Work
import ru.brivavia.utils.DateUtil
import ru.kingdom.R

class WorkDelegate(val context: Context, val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<Work, Any, WorkDelegate.Holder>() {

    private var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Work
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

    override fun onBindViewHolder(item: Work, holder: Holder, payloads: MutableList<Any>) {
        holder.tvTitle.setText(item.title)
        holder.tvText.setText(item.description)
        holder.tvPeriod.setText(getPeriodText(item.period, holder.tvPeriod.context))
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)!!
        val tvText = itemView.findViewById<TextView>(R.id.tvText)!!
        val tvPeriod = itemView.findViewById<TextView>(R.id.tvPeriod)!!
        val rlBase = itemView.findViewById<RelativeLayout>(R.id.rlBase)!!
    }

    /**
     * calendar.time.time is in epoch milliseconds, and dividing by 1000 gives DateUtil whole
     * seconds.
     */
    private fun formatDate(calendar: Calendar, context: Context) : String = DateUtil.getDateStringFromTimestamp(context, calendar.time.time/1000)

    private fun getPeriodText(thing: Period, context: Context) : String {
        val cStart = GregorianCalendar()
        cStart.time = thing.start

        // A null end marks an ongoing job, which the false branch handles.
        when(thing.end!=null) {
            true -> {
                val cEnd = GregorianCalendar()
                cEnd.time = thing.end

                // Only the year and month fields are compared and days are ignored, so 30 March to
                // 1 April counts as one month.
                val years = cEnd.get(Calendar.YEAR)-cStart.get(Calendar.YEAR)

                val months = cEnd.get(Calendar.MONTH)-cStart.get(Calendar.MONTH)

                // Whole duration in months, split into years and remaining months below
                val totalMonths = months + years*12

                // For example, March 2019 to January 2021 gives years 2, months -2 and totalMonths
                // 22, which makes the suffix ", 1 и 10 месяцев". A total under 12, such as 5,
                // gives ", 5 месяцев".
                return formatDate(cStart, context)+" — "+formatDate(cEnd, context)+(if(totalMonths>=12) { ", " + totalMonths/12 + " и " + totalMonths%12 + " месяцев" } else { ", " + totalMonths + " месяцев" })
            }
            false -> {
                return formatDate(cStart, context) + " — Настоящее время"
            }
        }
    }
}
