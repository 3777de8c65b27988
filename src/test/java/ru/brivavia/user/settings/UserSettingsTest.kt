package ru.brivavia.user.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainTabs
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.kingdom.R

/** The settings hub, reached from the main menu: signing out. */
@RunWith(BackendTestRunner::class)
class UserSettingsTest {

    /** The shown text [text] under [view]. */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.isShown && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row of [activity] showing [text]: the nearest view around it that takes taps. */
    private fun tap(activity: Activity, text: String) {
        var view: View? = null
        Screens.waitFor { find(activity.window.decorView, text).also { view = it } != null }
        while (!view!!.hasOnClickListeners()) view = view!!.parent as View
        view!!.performClick()
    }

    @Test
    fun logoutFromSettingsForgetsTheUserEndsTheSessionAndOpensPhoneLogin() {
        val main = MainTabs.start(newUser("Выходящий"))
        val token = Injection.provideNetworkSettings(main).authToken!!
        MainTabs.open(main, R.id.nav_menu)
        tap(main, "Настройки")
        val settings = Screens.next() as UserSettingsActivity

        tap(settings, "Выйти")

        assertTrue(Screens.next() is PhoneLoginActivity)
        assertTrue(settings.isFinishing)
        assertFalse(Injection.provideAuthDataSource(settings).isLogged().blockingGet())
        assertFalse(server.store.tokens.containsKey(token))
    }
}
