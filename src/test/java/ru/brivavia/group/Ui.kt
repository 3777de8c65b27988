package ru.brivavia.group

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import ru.brivavia.app.R
import ru.brivavia.main.MainActivity
import ru.brivavia.testing.Screens
import ru.kingdom.standin.User

/** What a user sees and taps on the group and event screens. */
internal object Ui {
    /** The view under [root] showing [text]. */
    fun find(root: View, text: String): TextView? = when {
        root is TextView && root.isShown && root.text?.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** Waits until [activity] shows [text]. */
    fun shown(activity: Activity, text: String): TextView {
        var view: TextView? = null
        Screens.waitFor { find(activity.window.decorView, text).also { view = it } != null }
        return view!!
    }

    /** The list row of [activity] that shows [text], once it shows. */
    fun row(activity: Activity, text: String): View {
        var view: View = shown(activity, text)
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /** Taps what shows [text]: the nearest view around it that takes taps. */
    fun tap(activity: Activity, text: String) {
        var view: View = shown(activity, text)
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /** A finger's tap on the middle of [view] as the screen shows it: a down and an up at that point of its window. */
    fun touch(view: View) {
        val window = view.rootView
        view.requestLayout() // laid out as the window lays it out, not at the size a helper measured a list at
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // a moment passes before a finger lands
        window.draw(Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888))) // a frame ends the pager's swipe
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        Screens.waitFor { true }
        val at = IntArray(2).also(view::getLocationInWindow)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        check(x >= 0 && y >= 0 && x < window.width && y < window.height) { "off the screen" }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            MotionEvent.obtain(time, time, action, x, y, 0).also { window.dispatchTouchEvent(it) }.recycle()
        Screens.waitFor { true }
    }

    /**
     * Touches [activity]'s window where [text] is drawn, as a finger does: a press and a release on
     * the text view that shows it as its text or, while empty, as its hint. What takes the tap is
     * whatever the window finds under that point.
     */
    fun touch(activity: Activity, text: String) {
        val root = activity.window.decorView
        var found: TextView? = null
        Screens.waitFor { (find(root, text) ?: hinted(root, text)).also { found = it } != null }
        touch(found!!)
    }

    /** Whether each text field under [root] shows a hint that names what it takes. */
    fun fieldsHinted(root: View): Boolean = when (root) {
        is EditText -> !root.hint.isNullOrEmpty()
        is ViewGroup -> (0 until root.childCount).all { fieldsHinted(root.getChildAt(it)) }
        else -> true
    }

    private fun hinted(root: View, hint: String): TextView? = when {
        root is TextView && root.isShown && root.text.isNullOrEmpty() && root.hint?.toString() == hint -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { hinted(root.getChildAt(it), hint) }
        else -> null
    }

    /** The app started signed in as [user], on the main menu's row [id] tapped: the screen it opens. */
    fun fromMenu(user: User, id: Int): Activity {
        var main = Screens.startApp(user)
        while (main !is MainActivity) main = Screens.next()!!
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_menu
        Screens.waitFor { main.findViewById<View>(id)?.isShown == true }
        main.findViewById<View>(id).performClick()
        return Screens.next()!!
    }
}
