/*
 * Opens PasswordInputActivity directly with a completion URL on StandIn's server and the argument
 * "unknown", for which the awaited answer is "The confirmation is not valid". It then checks that
 * the error state shows this message and that retry brings the form back.
 */
package ru.brivavia.auth.snils

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.brivavia.auth.snils.register.password.PasswordInputActivity
import ru.brivavia.network.response.auth.PasswordSettings
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens
import ru.brivavia.testing.StandIn
import ru.kingdom.R

/** The last step of a registration by SNILS: the password, which the server may refuse. */
@RunWith(BackendTestRunner::class)
class PasswordInputTest {
    @Test
    fun aPasswordTheServerRefusesShowsItsErrorAndRetryBringsTheFormBack() {
        val rules = PasswordSettings(8, false, false, false, false, true, false)
        val screen = Screens.launch(PasswordInputActivity.createIntent(Screens.startApp(),
            StandIn.server.baseUrl + "api/v3/login/complete_registration", "unknown", "123-456-789 02", rules)) as PasswordInputActivity
        // The error awaited below comes from the server's answer, so this password has to get past
        // the screen's own checks and reach the request.
        screen.findViewById<EditText>(R.id.etPassword).setText("password1")
        screen.findViewById<View>(R.id.btnEnter).performClick()
        // The error state shows the server's message text as it came.
        Screens.waitFor { screen.tvErrorMessage.text == "The confirmation is not valid" }

        (screen.tvErrorMessage.parent as ViewGroup).getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the fades end
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.vgContainer).visibility)
    }
}
