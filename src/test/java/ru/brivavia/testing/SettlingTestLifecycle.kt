package ru.brivavia.testing

import android.os.Looper
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Shadows.shadowOf
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.network.RestApi
import ru.brivavia.internal.di.Injection
import java.lang.reflect.Method

/**
 * The tests' lifecycle in each sandbox: after a test, its screens are destroyed, the app's hub
 * connection is closed and the requests still under way are let finish with the main looper
 * running, so that nothing they post back reaches the next test's screens.
 */
class SettlingTestLifecycle : DefaultTestLifecycle() {
    override fun afterTest(method: Method) {
        Screens.launched.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        Screens.launched.clear()
        Injection.instance?.let { runCatching { ConnectionService.disconnect(it).blockingAwait() } }
        Injection.instance = null
        runCatching { Screens.waitFor { RestApi.returnCurrentClient().dispatcher.runningCallsCount() == 0 } }
        shadowOf(Looper.getMainLooper()).idle()
        super.afterTest(method)
    }
}
