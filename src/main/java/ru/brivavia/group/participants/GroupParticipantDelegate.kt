/*
 * Renders UserViewModel items from a mixed-type list as participant rows with an avatar,
 * photolayer, online dot, name and optional menu icon. The adapter routes items here through
 * isForViewType. Click listeners are attached once per holder in onCreateViewHolder, and
 * onBindViewHolder then refills reused holders for each user. Because holders are reused, binding
 * sets each touched view in both of its branches.
 */
package ru.brivavia.group.participants

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.kingdom.R

import timber.log.Timber

class GroupParticipantDelegate(
        context: Context,
        private val colorGenerator: ColorGenerator,
        val isShowingMenu: Boolean = false,
        private val callback: (Int) -> Unit,
        private val menuClickCallback: (Int) -> Unit
) : AbsListItemAdapterDelegate<UserViewModel, Any, GroupParticipantDelegate.Holder>() {

    /**
     * Pixel size of the generated initials drawable, read once from resources when the delegate is
     * built.
     */
    private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Claims every UserViewModel in the list whatever its position, so other item types are left
     * to other delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean = item is UserViewModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_group_participant, parent, false)
        return Holder(view).apply {
            // adapterPosition is read at click time, not bind time, so callbacks get the current
            // position. A click on a row removed before it (NO_POSITION) is ignored.
            this.itemView.onClick { if (adapterPosition != RecyclerView.NO_POSITION) callback(adapterPosition) }
            this.ivMenu.onClick{ if (adapterPosition != RecyclerView.NO_POSITION) menuClickCallback(adapterPosition) }
        }
    }

    override fun onBindViewHolder(user: UserViewModel, holder: Holder, payloads: MutableList<Any>) {
            // The initials drawable is coloured per user by the generator. It is built on every
            // bind but used only when an avatar URL exists, passed as the loader's last argument.
            val textDrawable = TextDrawable(
                photoSize,
                photoSize,
                colorGenerator.from(user),
                UserNameHelper.getInitials(user.name),
                true
            )
        bindName(holder.tvName, user)
        if (OnlineUsersHolder.isOnline(user.id)) holder.onlineStatus.visibility = View.VISIBLE
        else holder.onlineStatus.visibility = View.GONE

        // With no URL, the placeholder is set directly. This also replaces any image left from the
        // holder's previous user.
        if (user.avatarUrl == null) (holder.ivAvatar.setImageResource(R.drawable.bg_members_placeholder))
            else ImageLoader.loadAsCircular(
            holder.ivAvatar,
            user.avatarUrl,
            R.drawable.bg_members_placeholder,
            textDrawable
        )

        Timber.i("I'm in GroupParticipant, photolayerUrl is ${user.photolayerUrl}")
        // A null URL only hides the view, so a previous user's image stays in it unseen. Otherwise
        // the view is shown and loaded with both extra arguments null.
        if (user.photolayerUrl == null) holder.ivPhotolayer.visibility = View.GONE
        else {
            holder.ivPhotolayer.visibility = View.VISIBLE
            ImageLoader.loadAsCircular(
                holder.ivPhotolayer,
                user.photolayerUrl,
                null,
                null
            )
        }

        // Menu visibility is fixed for the whole delegate by isShowingMenu, not chosen per user.
        holder.ivMenu.visibility = if (isShowingMenu) View.VISIBLE else View.GONE
    }

    /**
     * Only names that split into exactly two parts on single spaces get the medium typeface on the
     * second part. "Ab Cd Ef" and the double-spaced "Ab  Cd" (three parts) are shown plain.
     */
    private fun bindName(tvName: TextView, user: UserViewModel) {
        val splitList = user.name.split(" ")
        if (splitList.size == 2) {
            val secondPart = splitList[1]
            val spannableName = SpannableStringBuilder(user.name)
            // The second part starts right after the first part and the space, so for "Ab Ab" the
            // span covers 3 to 5, which is the second word.
            val startIndex = splitList[0].length + 1
            spannableName.setSpan(
                TypefaceSpan("sans-serif-medium"),
                startIndex,
                startIndex + secondPart.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvName.text = spannableName
        } else {
            tvName.text = user.name
        }
    }


    /**
     * Looks up the row's views once per holder so that each bind reuses them without searching the
     * view tree.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val ivPhotolayer: ImageView = itemView.findViewById(R.id.ivPhotolayer)
        val onlineStatus: ImageView = itemView.findViewById(R.id.onlineStatus)
        val ivMenu: ImageView = itemView.findViewById(R.id.ivMenu)
    }
}
