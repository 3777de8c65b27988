package ru.brivavia.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.brivavia.testing.Screens
import ru.kingdom.R
import ru.kingdom.standin.User

/** The main screen's tabs and list rows, as a user finds them. */
object MainTabs {
    /** The app started signed in as [user], on its main screen. */
    fun start(user: User): MainActivity {
        Screens.startApp(user)
        return Screens.next() as MainActivity
    }

    /** Taps the bottom navigation item [itemId] and returns the page's view once it is shown. */
    fun open(main: MainActivity, itemId: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = itemId
        Screens.waitFor { true }
    }

    /** The row of [list] that shows [text], laid out as the screen lays it out; null if none does. */
    fun row(list: RecyclerView, text: String): View? {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map(list::getChildAt).firstOrNull { row -> texts(row).any { text in it } }
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() && view.visibility == View.VISIBLE })
        is ViewGroup -> if (view.visibility != View.VISIBLE) emptyList() else (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
