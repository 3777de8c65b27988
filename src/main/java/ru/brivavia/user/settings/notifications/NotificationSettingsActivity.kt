/*
 * Shows two groups of switches, one for general alerts (push, vibration, sound, LED) and one for
 * per-event push notifications, and sends every change through NotificationSettingsPresenter.
 * onCreate builds the presenter, then asks it to load both groups. The View callbacks showSettings
 * and setPushSettings fill the switches and only then attach listeners. Those listeners log to
 * Amplitude and pass the new values back to the presenter. Returning from a screen started with
 * ACTIVITY_NOTIFICATIONS_BLOCK runs the same two loads again.
 */
package ru.brivavia.user.settings.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_settings.*
import org.jetbrains.anko.onCheckedChange
import ru.brivavia.base.BaseActivity
import ru.brivavia.internal.di.Injection
import ru.kingdom.R
import timber.log.Timber

class NotificationSettingsActivity : BaseActivity(), NotificationSettingsPresenter.View {

	/**
	 * Assigned in onCreate before any load starts; reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var presenterNotification: NotificationSettingsPresenter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings)

		Amplitude.getInstance().logEvent("Opened Settings")

		// The presenter gets separate get and set use cases for general settings and for push
		// settings, plus the UI scheduler.
		presenterNotification = NotificationSettingsPresenter(
				this,
				Injection.provideGetAllSettingsUseCase(this),
				Injection.provideSetAllSettingsUseCase(this),
				Injection.provideGetPushSettings(this),
				Injection.provideSetPushSettings(this),
				Injection.uiScheduler
		)

		// onActivityResult repeats these same two calls in this order, so a reload behaves like
		// the first load.
		presenterNotification.start()
		presenterNotification.getPushSettings()
	}

	/**
	 * No switch shows blockedChatsForNotifications; the set is captured by the listeners and sent
	 * back unchanged with every setAllSettings call, so toggling a switch keeps it.
	 */
	override fun showSettings(pushEnabled: Boolean, vibrationEnabled: Boolean, soundEnabled: Boolean, ledEnabled: Boolean, blockedChatsForNotifications: Set<String>) {
		scEnablePush.setOnCheckedChangeListener(null)
		scEnableVibration.setOnCheckedChangeListener(null)
		scEnableSound.setOnCheckedChangeListener(null)
		scEnableLED.setOnCheckedChangeListener(null)
		scEnablePush.isChecked = pushEnabled
		// Snaps the switch thumb to its new position without the toggle animation; each switch
		// below does the same.
		scEnablePush.jumpDrawablesToCurrentState()

		scEnableVibration.isChecked = vibrationEnabled
		scEnableVibration.jumpDrawablesToCurrentState()

		scEnableSound.isChecked = soundEnabled
		scEnableSound.jumpDrawablesToCurrentState()

		scEnableLED.isChecked = ledEnabled
		scEnableLED.jumpDrawablesToCurrentState()

		// Listeners are removed before and attached only after the switches are filled, so a fill
		// does not log or save anything.
		setupSwitchViews(blockedChatsForNotifications)
	}

	/**
	 * Unlike showSettings, this does not remove listeners before filling the ten switches;
	 * setupPushNotificationsViews attaches them at the end.
	 */
	override fun setPushSettings(postReply: Boolean, commentedPost: Boolean, commentLike: Boolean, postLike: Boolean,
	                             commentHelpful: Boolean, commentMentioned: Boolean, postMentioned: Boolean,
	                             addToGroup: Boolean, inviteToGroup: Boolean, newFollower: Boolean) {
		scNotificationsPostReply.isChecked = postReply
		scNotificationsPostReply.jumpDrawablesToCurrentState()

		scNotificationsCommentedPostReply.isChecked = commentedPost
		scNotificationsCommentedPostReply.jumpDrawablesToCurrentState()

		scNotificationsCommentLike.isChecked = commentLike
		scNotificationsCommentLike.jumpDrawablesToCurrentState()

		scNotificationsPostLike.isChecked = postLike
		scNotificationsPostLike.jumpDrawablesToCurrentState()

		scNotificationsCommentUseful.isChecked = commentHelpful
		scNotificationsCommentUseful.jumpDrawablesToCurrentState()

		scNotificationsCommentMention.isChecked = commentMentioned
		scNotificationsCommentMention.jumpDrawablesToCurrentState()

		scNotificationsPostMention.isChecked = postMentioned
		scNotificationsPostMention.jumpDrawablesToCurrentState()

		scNotificationsAddedToGroup.isChecked = addToGroup
		scNotificationsAddedToGroup.jumpDrawablesToCurrentState()

		scNotificationsInvitedToGroup.isChecked = inviteToGroup
		scNotificationsInvitedToGroup.jumpDrawablesToCurrentState()

		scNotificationsNewFollower.isChecked = newFollower
		scNotificationsNewFollower.jumpDrawablesToCurrentState()

		setupPushNotificationsViews()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only requestCode is checked; resultCode and data are ignored, so the reload runs
		// whatever the other screen returned.
		if (requestCode == ACTIVITY_NOTIFICATIONS_BLOCK) {
			presenterNotification.start()
		presenterNotification.getPushSettings()
		}
	}

	private fun setupSwitchViews(blockedChatsForNotifications: Set<String>) {
		// For example, turning vibration off logs "Settings: changed Vibration to disabled" and
		// then sends all four current switch states, not only the one that changed. An id outside
		// the four maps to a single space in the message.
		val function: (CompoundButton?, Boolean) -> Unit = { button, value ->
			val btn = when (button?.id) {
				R.id.scEnablePush -> "Push"
				R.id.scEnableVibration -> "Vibration"
				R.id.scEnableSound -> "Sound"
				R.id.scEnableLED -> "LED"
				else -> " "
			}
			val enabled = when (value) {
				true -> "enabled"
				false -> "disabled"
			}
			Amplitude.getInstance().logEvent("Settings: changed $btn to $enabled")
			Timber.i("Settings: changed $btn to $enabled")
			presenterNotification.setAllSettings(scEnablePush.isChecked,
					scEnableVibration.isChecked,
					scEnableSound.isChecked,
					scEnableLED.isChecked,
					blockedChatsForNotifications)
		}

		// All four switches share one lambda, which tells them apart by the button id.
		scEnablePush.onCheckedChange(function)
		scEnableVibration.onCheckedChange(function)
		scEnableSound.onCheckedChange(function)
		scEnableLED.onCheckedChange(function)
	}

	private fun setupPushNotificationsViews() {
		// Only the setting of the switch that changed is sent; the rest keep their defaults
		val function: (CompoundButton?, Boolean) -> Unit = { button, _ ->
			Amplitude.getInstance().logEvent("Settings: changing push notifications")
			when (button?.id) {
				// Passed positionally as the first argument, while every other branch names its
				// parameter.
				R.id.scNotificationsPostReply ->
					presenterNotification.setPushSettings(scNotificationsPostReply.isChecked)
				R.id.scNotificationsCommentedPostReply ->
					presenterNotification.setPushSettings(commentedPost = scNotificationsCommentedPostReply.isChecked)
				R.id.scNotificationsCommentLike ->
					presenterNotification.setPushSettings(commentLike = scNotificationsCommentLike.isChecked)
				R.id.scNotificationsPostLike ->
					presenterNotification.setPushSettings(postLike = scNotificationsPostLike.isChecked)
				R.id.scNotificationsCommentUseful ->
					presenterNotification.setPushSettings(commentHelpful = scNotificationsCommentUseful.isChecked)
				R.id.scNotificationsCommentMention ->
					presenterNotification.setPushSettings(commentMentioned = scNotificationsCommentMention.isChecked)
				R.id.scNotificationsPostMention ->
					presenterNotification.setPushSettings(postMentioned = scNotificationsPostMention.isChecked)
				R.id.scNotificationsAddedToGroup ->
					presenterNotification.setPushSettings(addToGroup = scNotificationsAddedToGroup.isChecked)
				R.id.scNotificationsInvitedToGroup ->
					presenterNotification.setPushSettings(inviteToGroup = scNotificationsInvitedToGroup.isChecked)
				R.id.scNotificationsNewFollower ->
					presenterNotification.setPushSettings(newFollower = scNotificationsNewFollower.isChecked)
			}
		}

		// All ten switches share one lambda, which picks the field to send from the button id; an
		// id with no branch sends nothing but is still logged.
		scNotificationsPostReply.onCheckedChange(function)
		scNotificationsCommentedPostReply.onCheckedChange(function)
		scNotificationsCommentLike.onCheckedChange(function)
		scNotificationsPostLike.onCheckedChange(function)
		scNotificationsCommentUseful.onCheckedChange(function)
		scNotificationsCommentMention.onCheckedChange(function)
		scNotificationsPostMention.onCheckedChange(function)
		scNotificationsAddedToGroup.onCheckedChange(function)
		scNotificationsInvitedToGroup.onCheckedChange(function)
		scNotificationsNewFollower.onCheckedChange(function)
	}

	companion object {
		/**
		 * onActivityResult reloads the settings only for this request code.
		 */
		const val ACTIVITY_NOTIFICATIONS_BLOCK = 1
		/**
		 * Builds an explicit intent for this activity from the caller's context.
		 */
		fun createIntent(context: Context) = Intent(context, NotificationSettingsActivity::class.java)
	}

}
