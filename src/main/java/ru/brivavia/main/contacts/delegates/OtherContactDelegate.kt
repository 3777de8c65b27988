/*
 * Renders one contact row in a RecyclerView list of mixed item types, taking only
 * OtherContactModel items. The adapter calls onCreateViewHolder to inflate the row and build a
 * Holder, which looks up its views once and attaches its click listeners. onBindViewHolder then
 * fills those views from the item's user and stores that user on the holder. Clicks on the row or
 * on the checkbox area go out through Callback with the user bound last, so a holder must be bound
 * before it can be clicked.
 */
package ru.brivavia.main.contacts.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.main.contacts.OtherContactModel
import ru.brivavia.users.User
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.kingdom.R

class OtherContactDelegate(context: Context,
                           private val colorGenerator: ColorGenerator,
                           private val callback: Callback) :
        AbsListItemAdapterDelegate<OtherContactModel, Any, OtherContactDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Width and height of the initials drawable, read once from resources in pixels.
     */
    private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)

    override fun onCreateViewHolder(parent: ViewGroup): OtherContactDelegate.Holder {
        val root = inflater.inflate(R.layout.item_contact, parent, false)

        return Holder(root, callback)
    }

    /**
     * Each field is set in both branches because holders are recycled and would otherwise keep the
     * state of a user bound earlier.
     */
    override fun onBindViewHolder(item: OtherContactModel, holder: OtherContactDelegate.Holder,
                                  payloads: MutableList<Any>) {
        holder.user = item.user
        // Online status is read only at bind time.
        var isOnline = OnlineUsersHolder.isOnline(holder.user.id)
        if (isOnline) {
            holder.onlineStatus.visibility = View.VISIBLE
        } else {
            if (!isOnline) {
                holder.onlineStatus.visibility = View.GONE
            }
        }
        // Coloured initials drawable for this user, built on every bind but passed to the loader
        // only when a thumbnail exists.
        val drawable = TextDrawable(photoSize, photoSize,
                colorGenerator.from(holder.user),
                UserNameHelper.getInitials(holder.user.fullName), true)

        // An empty position shows the single-line name; otherwise the two-line layout shows the
        // full name above the position text.
        var emptyPosition = item.user.info.position.isEmpty()
        if (emptyPosition) {
            holder.tvUserNameSingle.visibility = View.VISIBLE
            holder.linearLayoutNameDescription.visibility = View.GONE
            holder.tvUserNameSingle.text = item.user.fullName
        } else {
            if (!emptyPosition) {
                holder.tvUserNameSingle.visibility = View.GONE
                holder.linearLayoutNameDescription.visibility = View.VISIBLE

                holder.tvUserName.text = item.user.fullName

                holder.tvDescription.text = item.user.info.position

            }
        }

        // With no thumbnail the placeholder resource is set directly and the loader is not called.
        var nullAvatar = item.user.avatar?.thumb == null
        if (nullAvatar) {
            holder.ivAvatar.setImageResource(R.drawable.bg_members_placeholder)
        } else {
            if (!nullAvatar) {
                ImageLoader.loadAsCircular(holder.ivAvatar, item.user.avatar?.thumb,
                        R.drawable.bg_members_placeholder, drawable)
            }
        }

        // The photolayer image is hidden when its URL is null, and shown and loaded otherwise.
        var nullPhotolayer = item.user.photolayerUrl == null
        if (nullPhotolayer) {
            holder.ivPhotolayer.visibility = View.GONE
        } else {
            if (!nullPhotolayer) {
                holder.ivPhotolayer.visibility = View.VISIBLE
                ImageLoader.loadAsCircular(holder.ivPhotolayer, item.user.photolayerUrl, null, null)
            }
        }

        // The checkbox reflects isFollowedByCurrentUser for the bound user.
        holder.checkbox.isChecked = item.user.isFollowedByCurrentUser
    }

    /**
     * Selects this delegate for every OtherContactModel in the list, whatever its position.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is OtherContactModel
    }


    /**
     * Receives row clicks and checkbox-area clicks, with the user bound at click time.
     */
    interface Callback {
        fun onUserClick(user: User)
        fun onCheckUserClick(user: User, position: Int)
    }

    /**
     * Views are looked up once per holder; each cast throws if the inflated layout lacks that id
     * or holds a view of another type.
     */
    class Holder(view: View, callback: Callback) : RecyclerView.ViewHolder(view) {

        val userContainer = view.findViewById<View>(R.id.userContainer) as ViewGroup
        val tvUserName = view.findViewById<View>(R.id.tvUserName) as TextView
        val tvUserNameSingle = view.findViewById<View>(R.id.tvUserNameSingle) as TextView
        val tvDescription = view.findViewById<View>(R.id.tvUserDescription) as TextView
        val ivAvatar = view.findViewById<View>(R.id.ivAvatar) as ImageView
        val ivPhotolayer = view.findViewById<View>(R.id.ivPhotolayer) as ImageView
        val vgCheckBox = view.findViewById<View>(R.id.vgCheckBox) as ViewGroup
        val checkbox = view.findViewById<View>(ru.brivavia.R.id.checkbox) as CheckBox
        val onlineStatus = view.findViewById<View>(R.id.onlineStatus) as ImageView
        val linearLayoutNameDescription = view.findViewById<View>(R.id.linearLayoutNameDescription) as LinearLayout
        /**
         * Set on every bind; a click before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var user: User

        init {

            // Both listeners ignore further clicks until the delay has passed
            val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            userContainer.setOnClickListener(object : View.OnClickListener {
                // Each listener keeps its own flag, so a row click does not block a checkbox
                // click.
                private var notClicked = true

                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.onUserClick(user)
                        v.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })

            val checkboxDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            vgCheckBox.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        // adapterPosition is read at click time, so it follows later moves in the
                        // adapter and can be RecyclerView.NO_POSITION while the item is being
                        // removed.
                        callback.onCheckUserClick(user, adapterPosition)
                        v.postDelayed(Runnable { notClicked = true }, checkboxDelayMs)
                    }
                }
            })

            // A state selector built from the two icons becomes the checkbox button, so the shown
            // icon follows isChecked.
            val checker = DrawableUtils.makeCheckedSelector(view.context,
                    R.drawable.ic_add_members_checked,
                    R.drawable.ic_participant_add)
            checkbox.buttonDrawable = checker

        }
    }
}
