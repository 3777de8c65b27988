/*
 * Adds and removes a text badge on a bottom navigation item by inflating a badge layout into the
 * item's view. showBadge first calls removeBadge, so a repeated call replaces a badge at child
 * index 2 instead of stacking another one.
 */
package ru.brivavia.utils

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import ru.kingdom.R
import timber.log.Timber

class BottomNavigationUtils {
    companion object {
        fun showBadge(context: Context, bottomNavigationView: BottomNavigationView, itemId: Int, value: String) {
            removeBadge(bottomNavigationView, itemId)
            val itemView = bottomNavigationView.findViewById<BottomNavigationItemView>(itemId)
            val badge = LayoutInflater.from(context)
                .inflate(R.layout.item_badge, bottomNavigationView, false)

            val text = badge.findViewById<TextView>(ru.brivavia.app.R.id.badge_text_view)
            text.text = value
            itemView.addView(badge)
        }

        fun removeBadge(bottomNavigationView: BottomNavigationView, itemId: Int) {
            val itemView = bottomNavigationView.findViewById<BottomNavigationItemView>(itemId)
            // A badge, when present, is the item view's third child
            try {
                // With any other child count the item is left unchanged, and errors here are
                // logged along with the child count rather than rethrown.
                if (itemView.childCount == 3) {
                    itemView.removeViewAt(2)
                }
            } catch (e: Exception) {
                Timber.e(e)
                Timber.i("Child count: ${itemView.childCount}")
            }
        }
    }
}
