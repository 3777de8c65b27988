package ru.brivavia.publications

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.main.MainActivity
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R
import ru.kingdom.standin.Post as StoredPost
import ru.kingdom.standin.User

/** The publications screens as a user meets them: the feed, its rows, popups and dialogs. */
internal object FeedScreens {
    val store get() = StandIn.server.store

    /** A plain post that [author] published in the stand-in. */
    fun published(author: User, text: String, groupId: Long? = null): StoredPost =
        StoredPost(store.newId(), author.id, "Text", text, groupId).also { store.posts[it.id] = it }

    /** A small PNG image, as a user's photo or an uploaded image. */
    val png: ByteArray by lazy {
        java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    }

    /** The app started signed in as [user], on MainActivity with its feed loaded. */
    fun openFeed(user: User): MainActivity {
        var screen: Activity? = Screens.startApp(user)
        while (screen != null && screen !is MainActivity) screen = Screens.next()
        val main = screen as MainActivity
        Screens.waitFor { items(feed(main)).any { it is Post } || items(feed(main)).any { it is PublicationsType } }
        return main
    }

    fun feed(activity: Activity): RecyclerView = activity.findViewById(R.id.rvPublications)

    fun items(list: RecyclerView): List<Any> = (list.adapter as DelegationAdapter).items

    fun posts(list: RecyclerView): List<Post> = items(list).filterIsInstance<Post>()

    /** The row at [position], scrolled into view and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        layout(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The row that shows the post [id]. */
    fun rowOf(list: RecyclerView, id: Long): View =
        row(list, items(list).indexOfFirst { it is Post && it.id == id }.also { check(it >= 0) { "post $id not in the list" } })

    fun layout(list: RecyclerView) {
        val w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        val h = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        list.measure(w, h)
        list.layout(0, 0, 1080, 1920)
    }

    /** Whether the image view [id] of [row] shows the image Glide fetched for it (not a placeholder after a failure). */
    fun loaded(row: View, id: Int): Boolean =
        (row.findViewById<View>(id).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? com.bumptech.glide.request.Request)?.isComplete == true

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    /** Clicks the item titled [title] of the popup menu or item dialog now shown. */
    fun choose(title: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = rootViews().reversed().firstNotNullOfOrNull { find(it, title) } ?: error("no menu item $title")
        val position = (0 until list.adapter.count).first { titleOf(list.adapter.getItem(it)) == title }
        list.performItemClick(null, position, list.adapter.getItemId(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses OK on the alert dialog now shown. */
    fun confirm() {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hands [child]'s result back to [parent], as the system does when the child finishes. */
    fun returnResult(parent: Activity, child: Activity) {
        check(child.isFinishing) { "${child.javaClass.simpleName} did not finish" }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun titleOf(item: Any?) = when (item) {
        is MenuItem -> item.title?.toString()
        else -> item?.toString()
    }

    private fun find(view: View, title: String): AdapterView<*>? {
        if (view is AdapterView<*> && view.adapter != null &&
            (0 until view.adapter.count).any { titleOf(view.adapter.getItem(it)) == title }) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), title)?.let { return it }
        return null
    }

    /** The windows' root views (activities, dialogs, popups), oldest first. */
    @Suppress("UNCHECKED_CAST")
    private fun rootViews(): List<View> {
        val type = Class.forName("android.view.WindowManagerGlobal")
        val global = type.getMethod("getInstance").invoke(null)
        val names = type.getMethod("getViewRootNames").invoke(global) as Array<String>
        val get = type.getMethod("getRootView", String::class.java)
        return names.mapNotNull { get.invoke(global, it) as View? }
    }
}
