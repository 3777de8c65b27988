/*
 * Opens a user's profile on click and drops repeat clicks until delayMs passes, so one tap starts
 * one profile screen.
 */
package ru.brivavia.main

import android.view.View
import ru.brivavia.user.profile.UserProfileActivity
import ru.brivavia.users.User

/**
 * Opens the user's profile, ignoring further clicks until [delayMs] has passed.
 */
class ClickOnceListener(
		private val delayMs: Long,
		private val activity: MainActivity,
		private val user: User
) : View.OnClickListener {

	private var notClicked: Boolean = true

	override fun onClick(v: View) {
		if (notClicked) {
			notClicked = false
			val intent = UserProfileActivity.createIntent(activity, user.id)
			activity.startActivity(intent)
			// The flag is reset on the clicked view's queue.
			v.postDelayed({ notClicked = true }, delayMs)
		}
	}
}
