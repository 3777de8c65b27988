/*
 * Binds the rows for followed users in a list of mixed items, claiming only FollowingContactModel
 * entries. Each Holder wires its three click targets once, at creation. Those listeners read the
 * user field that every bind sets, so a recycled row reports the user it currently shows. Binding
 * picks a one-line or two-line name layout, draws an initials drawable or a loaded avatar, and
 * shows the online dot and the photolayer overlay only when they apply. One SwipeLayoutManager is
 * shared by every row and is handed each row's SwipeLayout and model on bind.
 */
package ru.brivavia.main.contacts.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.main.contacts.FollowingContactModel
import ru.brivavia.users.User
import ru.brivavia.utils.SwipeLayoutManager
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.kingdom.R
import ru.rambler.libs.swipe_layout.SwipeLayout

/**
 * Binds rows whose item is a FollowingContactModel: a user the current user follows. The row opens
 * the profile, its write button opens a chat, and a swipe to the left uncovers the delete button,
 * which unfollows the user.
 */
class FollowingContactDelegate(context: Context,
                               private val colorGenerator: ColorGenerator,
                               private val callback: Callback) :
        AbsListItemAdapterDelegate<FollowingContactModel, Any, FollowingContactDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * This is the pixel size used for both the width and the height of the initials drawable.
     */
    private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)
    /**
     * Keeps rows that were swiped open open when they are bound again.
     */
    private val swipeLayoutManager =
            SwipeLayoutManager(context.resources.getDimensionPixelSize(R.dimen.contacts_swipe_delete_width))

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val root = inflater.inflate(R.layout.item_contact_following, parent, false)
        return Holder(root, callback)
    }

    override fun onBindViewHolder(item: FollowingContactModel, holder: Holder,
                                  payloads: MutableList<Any>) {
        val user = item.user
        holder.user = user
        // This runs on every bind because the holder may have shown another item's row before.
        swipeLayoutManager.bindSwipeLayout(holder.swipeLayout, item)

        // Online state is read only at bind time, so the dot changes only when the row is bound
        // again.
        holder.onlineStatus.visibility = if (OnlineUsersHolder.isOnline(user.id)) View.VISIBLE else View.GONE

        // A user with no position shows the name alone, centred.
        if (user.info.position.isEmpty()) {
            holder.tvUserNameSingle.visibility = View.VISIBLE
            holder.linearLayoutNameDescription.visibility = View.GONE
            holder.tvUserNameSingle.text = user.fullName
        } else {
            holder.tvUserNameSingle.visibility = View.GONE
            holder.linearLayoutNameDescription.visibility = View.VISIBLE
            holder.tvUserName.text = user.fullName
            holder.tvDescription.text = user.info.position
        }

        // The initials drawable is built on each bind, even when an avatar exists, because it is
        // also passed to the image loader as that call's last argument.
        val initials = TextDrawable(photoSize, photoSize, colorGenerator.from(user),
                UserNameHelper.getInitials(user.fullName), true)
        // The check is on the thumbnail, not the avatar, so a user whose avatar has no thumb also
        // gets the initials. A set thumbnail is loaded as a circle with the members placeholder.
        if (user.avatar?.thumb == null) {
            holder.ivAvatar.setImageDrawable(initials)
        } else {
            ImageLoader.loadAsCircular(holder.ivAvatar, user.avatar?.thumb,
                    R.drawable.bg_members_placeholder, initials)
        }

        // The overlay view is hidden whenever there is no photolayer URL, so a recycled row does
        // not keep a previous user's overlay visible.
        if (user.photolayerUrl == null) {
            holder.ivPhotolayer.visibility = View.GONE
        } else {
            holder.ivPhotolayer.visibility = View.VISIBLE
            ImageLoader.loadAsCircular(holder.ivPhotolayer, user.photolayerUrl, null, null)
        }
    }

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is FollowingContactModel
    }

    interface Callback {
        fun onUserClick(user: User)
        fun onWriteUserClick(user: User)
        fun onFollowingUserDeleteClick(user: User, position: Int)
    }

    class Holder(view: View, callback: Callback) : RecyclerView.ViewHolder(view) {

        val swipeLayout = view.findViewById<SwipeLayout>(R.id.swipeLayout)
        val userContainer = view.findViewById<ViewGroup>(R.id.userContainer)
        val tvUserName = view.findViewById<TextView>(R.id.tvUserName)
        val tvUserNameSingle = view.findViewById<TextView>(R.id.tvUserNameSingle)
        val tvDescription = view.findViewById<TextView>(R.id.tvUserDescription)
        val ivAvatar = view.findViewById<ImageView>(R.id.ivAvatar)
        val ivPhotolayer = view.findViewById<ImageView>(R.id.ivPhotolayer)
        val onlineStatus = view.findViewById<ImageView>(R.id.onlineStatus)
        val linearLayoutNameDescription = view.findViewById<LinearLayout>(R.id.linearLayoutNameDescription)
        val ivWrite = view.findViewById<View>(R.id.ivWrite)
        val tvDelete = view.findViewById<View>(R.id.tvDelete)
        lateinit var user: User

        init {
            // Each listener ignores further clicks until the delay has passed.
            userContainer.setOnClickListener(onceListener { callback.onUserClick(user) })
            ivWrite.setOnClickListener(onceListener { callback.onWriteUserClick(user) })
            tvDelete.setOnClickListener(onceListener {
                // The row is closed first so the view does not stay swiped open. adapterPosition
                // is read at click time and passed along so the callback can locate the row.
                swipeLayout.reset()
                callback.onFollowingUserDeleteClick(user, adapterPosition)
            })
        }

        /**
         * Each call creates a separate listener with its own flag, so the three targets of a row
         * are throttled independently. The flag is reset by a delayed post on the clicked view.
         */
        private fun onceListener(action: () -> Unit) = object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    action()
                    v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        }
    }
}
