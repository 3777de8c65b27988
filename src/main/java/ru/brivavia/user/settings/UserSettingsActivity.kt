/*
 * Settings menu screen: each row opens its own settings screen, and the logout row hands off to
 * UserSettingsPresenter. The activity serves as the presenter's View, so the presenter drives the
 * progress bar through showLoading and showContent and reports the end of logout through
 * onLoggedOut. The presenter is created and started in onCreate and stopped in onDestroy.
 */
package ru.brivavia.user.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.activity_user_settings.*

import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.settings.about_me.AboutMeSettingsActivity
import ru.brivavia.user.settings.contacts.ContactsSettingsActivity
import ru.brivavia.user.settings.notifications.NotificationSettingsActivity
import ru.brivavia.user.settings.notifications.email.EmailSettingsActivity
import ru.brivavia.user.settings.photo.PhotoSettingsActivity
import ru.kingdom.R

class UserSettingsActivity : BaseActivity(), UserSettingsPresenter.View {

    companion object {
        fun createIntent(context: Context) = Intent(context, UserSettingsActivity::class.java)
    }

    private lateinit var presenter: UserSettingsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_settings)
        // Built right after the layout is set and before any listener or start call can reach it.
        presenter = UserSettingsPresenter(this, Injection.provideLogout(this), Injection.uiScheduler)
        tvAboutMe.setOnClickListener { startActivity(AboutMeSettingsActivity.createIntent(this)) }
        tvContacts.setOnClickListener { startActivity(ContactsSettingsActivity.createIntent(this)) }
        tvPhoto.setOnClickListener { startActivity(PhotoSettingsActivity.createIntent(this)) }
        tvNotifications.setOnClickListener { startActivity(NotificationSettingsActivity.createIntent(this)) }
        // Unlike the other rows, this one builds its Intent directly rather than through a
        // createIntent helper.
        tvEmail.setOnClickListener { startActivity(Intent(this, EmailSettingsActivity::class.java)) }
        tvLogout.setOnClickListener { presenter.logout() }
        // Started last, once the views and listeners are ready for the View callbacks it may make.
        presenter.start()
    }

    override fun showLoading() {
        progressBar.visibility = View.VISIBLE
    }

    override fun showContent() {
        progressBar.visibility = View.GONE
    }

    /** A new task, so the main screen and the rest of the signed-in back stack end with it. */
    override fun onLoggedOut() {
        startActivity(PhoneLoginActivity.createIntent(this)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    override fun onDestroy() {
        // Stopped before super.onDestroy, pairing with the start in onCreate.
        presenter.stop()
        super.onDestroy()
    }
}
