package ru.brivavia.user.settings

import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.group.Ui
import ru.brivavia.internal.di.Injection
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.kingdom.R

/** The settings hub, reached from the main menu: signing out, the photo settings. */
@RunWith(BackendTestRunner::class)
class UserSettingsTest {

    @Test
    fun logoutFromSettingsForgetsTheUserEndsTheSessionAndOpensPhoneLogin() {
        val settings = Ui.fromMenu(newUser("Выходящий"), R.id.vgSettings) as UserSettingsActivity
        val token = Injection.provideNetworkSettings(settings).authToken!!

        Ui.tap(settings, "Выйти")

        assertTrue(Screens.next() is PhoneLoginActivity)
        assertTrue(settings.isFinishing)
        // isLogged is read with blockingGet, so the answer is known before the assertion.
        assertFalse(Injection.provideAuthDataSource(settings).isLogged().blockingGet())
        assertFalse(server.store.tokens.containsKey(token))
    }

    @Test
    fun thePhotoSettingsDropTheFrameAndOfferANewPhotoByTheirWords() {
        val me = newUser("Фотограф")
        server.store.photolayers += "autumn" to server.baseUrl + "layers/autumn.png"
        me.photolayerId = "autumn"
        val settings = Ui.fromMenu(me, R.id.vgSettings)
        Ui.tap(settings, settings.getString(R.string.user_settings_label_photo))
        val photo = Screens.next()!!

        val noFrame = Ui.row(photo, photo.getString(R.string.photo_settings_no_photolayer))
        assertTrue(noFrame.findViewById<ImageView>(R.id.ivInactivePhotolayer).run { isShown && drawable != null })
        Ui.touch(photo, photo.getString(R.string.photo_settings_no_photolayer))
        Screens.waitFor { me.photolayerId == null }
        assertTrue(noFrame.findViewById<ImageView>(R.id.ivActivePhotolayer).run { isShown && drawable != null })
        Ui.touch(photo, photo.getString(R.string.photo_settings_new_photo))
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The first item of the new-photo picker is the make-a-photo choice.
        assertEquals(photo.getString(R.string.photo_picker_make_photo), picker.listView.adapter.getItem(0))
    }
}
