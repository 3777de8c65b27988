/*
 * Shows each UserViewModel as a list row with an avatar, a formatted name and a checkbox, and
 * keeps the selection in the shared checkedUsers list. Tapping a row adds or removes that user
 * from the list by id. It then reports the new state to the callback and asks the adapter to
 * rebind that row. Binding reads the checked state only from checkedUsers, so that list is the one
 * source of truth for the checkboxes.
 */
package ru.brivavia.group.modify.addparticipant

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import kotlinx.android.synthetic.main.item_participant.view.*

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.FullNameSpannable
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.data.network.ImageLoader
import ru.kingdom.R

/**
 * checkedUsers is mutated in place on every tap, so whoever passes it in always sees the current
 * selection.
 */
class ParticipantDelegate(
    context: Context,
    val checkedUsers: ArrayList<UserViewModel>,
    private val adapter: DelegationAdapter,
    private val callback: Callback
) : AbsListItemAdapterDelegate<UserViewModel, Any, ParticipantDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)

    private fun isUserChecked(user: UserViewModel): Boolean {
        // Users are matched by id rather than by instance, so a different object for the same user
        // still counts as checked.
        return checkedUsers.any { it.id == user.id }
    }

    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        return item is UserViewModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val viewHolder = Holder(inflater.inflate(R.layout.item_participant, parent, false))
        viewHolder.itemView.onClick {
            // A tap that arrives while the row is being removed or re-laid out has no position,
            // and getItem would fail on it.
            if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return@onClick
            val user = adapter.getItem(viewHolder.adapterPosition) as UserViewModel
            // Unchecking removes every entry with that id, so duplicate entries are cleared
            // together.
            if (isUserChecked(user)) checkedUsers.removeAll { it.id == user.id } else checkedUsers.add(user)
            // The state is read after the toggle, so the callback gets the new value: tapping an
            // unchecked user reports true.
            callback.onItemClick(user, isUserChecked(user))
            // onBindViewHolder ignores payloads, so this redraws the whole row, including the
            // checkbox taken from checkedUsers.
            adapter.notifyItemChanged(viewHolder.adapterPosition, user)
        }
        return viewHolder
    }

    override fun onBindViewHolder(item: UserViewModel, viewHolder: Holder, payloads: MutableList<Any>) {
        // With no URL the placeholder is set directly; otherwise the same placeholder fills the
        // view while the image loads.
        if (item.avatarUrl == null) viewHolder.ivAvatar.setImageResource(R.drawable.bg_members_placeholder)
        else ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.avatarUrl, R.drawable.bg_members_placeholder)

        viewHolder.tvName.text = FullNameSpannable.construct(item.name)
        // This is set on every bind because holders are recycled, and otherwise a row would keep
        // the previous user's checkbox state.
        viewHolder.checkbox.isChecked = isUserChecked(item)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.ivAvatar
        val tvName: TextView = view.tvName
        val checkbox: CheckBox = view.checkbox

        init {
            // The default checkbox button is replaced by a selector built from two icons that
            // switches with the checked state.
            checkbox.setButtonDrawable(DrawableUtils.makeCheckedSelector(
                view.context,
                R.drawable.ic_add_members,
                R.drawable.ic_participant_add))
        }
    }

    interface Callback {
        /**
         * isChecked is the state after the tap's toggle.
         */
        fun onItemClick(userViewModel: UserViewModel, isChecked: Boolean)
    }
}
