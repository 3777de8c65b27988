package ru.brivavia.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.brivavia.internal.di.Injection
import ru.kingdom.standin.User

/** The app's screens run as the system runs them: each activity one starts is created and shown in its turn. */
object Screens {
    /** Runs the main looper, to which the app's background work posts back, until [done] holds. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The app as its launcher starts it, with the app's network setting pointed at the stand-in:
     * signed in as [user] (by a token the stand-in issued, and the profile saved as the companion
     * login saves it), or signed out. Injection keeps its settings for the whole JVM, as a process
     * keeps them, so each start sets them anew.
     */
    fun startApp(user: User? = null): Activity {
        val app = RuntimeEnvironment.getApplication()
        Injection.provideNetworkSettings(app).apply {
            baseUrl = StandIn.server.baseUrl
            apiUrl = if (user == null) null else StandIn.server.apiUrl
            authToken = user?.let { StandIn.server.store.issueToken(it).value }
        }
        Injection.provideAuthDataSource(app).saveUser(user?.let { Injection.provideUsersDataSource().getUser(it.id).blockingGet() })
        return launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** The activities launched in this test, destroyed when it ends (see [SettlingTestLifecycle]). */
    val launched = mutableListOf<ActivityController<Activity>>()

    /** The activity [intent] names, created, started and resumed. */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().also { launched += it }.get()
    }

    /** The next activity the app starts, launched; null if it starts none within [seconds]. */
    fun next(seconds: Int = 10): Activity? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        runCatching { waitFor(seconds) { app.nextStartedActivity.also { intent = it } != null } }
        return intent?.let(::launch)
    }

    /** The texts a screen shows, in layout order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
