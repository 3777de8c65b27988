package ru.brivavia.group

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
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
