/*
 * Starts the app for a fresh user in each test and checks the main screen through its views. The
 * tests read colours from the bottom bar's drawable and tint lists, the tab a launch intent
 * selects, and the permission round trip the QR row starts. Robolectric shows no system dialog, so
 * the permission result is driven by hand: the permission is granted on the shadow application,
 * then onRequestPermissionsResult is called.
 */
package ru.brivavia.main

import android.graphics.Color
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.qr.QRActivity
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn.newUser
import ru.kingdom.R

/** The main screen: its bottom bar, the messenger tab it opens on, and the More tab's QR row. */
@RunWith(BackendTestRunner::class)
class MainScreenTest {

    @Test
    fun theBottomBarIsLightAndTellsTheSelectedTabFromTheOthers() {
        val bar = MainTabs.start(newUser("Bella")).findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // The bar's background must be a MaterialShapeDrawable with a fill colour, or the cast and
        // the !! fail.
        val background = (bar.background as MaterialShapeDrawable).fillColor!!.defaultColor
        assertEquals(Color.WHITE, background)
        for (colors in listOf(bar.itemIconTintList!!, bar.itemTextColor!!)) {
            assertNotEquals(background, colors.defaultColor)
            // For both the icon tint and the text colour, the unchecked colour must differ from
            // the background and from the checked state's colour.
            assertNotEquals(colors.defaultColor, colors.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        }
    }

    @Test
    fun theIntentForTheMessengerTabOpensIt() {
        val main = Screens.launch(MainActivity.createIntentWithOpenMessage(Screens.startApp(newUser("Mark")))) as MainActivity
        // Page 2 of the view pager is the messenger page this intent asks for.
        assertEquals(2, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(R.id.nav_messenger, main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
    }

    @Test
    fun grantingTheCameraFromTheMoreTabOpensTheQrScreen() {
        val main = MainTabs.start(newUser("Quentin"))
        MainTabs.open(main, R.id.nav_menu)
        Screens.waitFor { main.findViewById<View>(R.id.vgQRCode)?.isShown == true }
        main.findViewById<View>(R.id.vgQRCode).performClick()

        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(main.application).grantPermissions(*asked.requestedPermissions)
        // A zero-filled array reports every requested permission as PERMISSION_GRANTED, which is
        // 0.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertEquals(QRActivity::class.java.name, shadowOf(main.application).nextStartedActivity.component!!.className)
    }
}
