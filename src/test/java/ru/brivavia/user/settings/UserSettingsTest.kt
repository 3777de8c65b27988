package ru.brivavia.user.settings

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.group.Ui
import ru.brivavia.internal.di.Injection
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.kingdom.R

/** The settings hub, reached from the main menu: signing out. */
@RunWith(BackendTestRunner::class)
class UserSettingsTest {

    @Test
    fun logoutFromSettingsForgetsTheUserEndsTheSessionAndOpensPhoneLogin() {
        val settings = Ui.fromMenu(newUser("Выходящий"), R.id.vgSettings) as UserSettingsActivity
        val token = Injection.provideNetworkSettings(settings).authToken!!

        Ui.tap(settings, "Выйти")

        assertTrue(Screens.next() is PhoneLoginActivity)
        assertTrue(settings.isFinishing)
        assertFalse(Injection.provideAuthDataSource(settings).isLogged().blockingGet())
        assertFalse(server.store.tokens.containsKey(token))
    }
}
