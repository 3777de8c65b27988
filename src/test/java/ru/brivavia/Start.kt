package ru.brivavia

import org.junit.Test
import org.junit.runner.RunWith
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.Screens

/**
 * The program's start under its host, Robolectric (the README's start command runs it): starts the
 * backend stand-in, points the app's network setting at it, launches the manifest's launcher
 * activity with MainApp and prints each screen it reaches, with the texts it shows.
 */
@RunWith(BackendTestRunner::class)
class Start {
    @Test
    fun start() {
        var screen = Screens.startApp()
        while (true) {
            runCatching { Screens.waitFor(2) { false } } // lets the screen load what it shows
            println("Screen: ${screen.javaClass.name}")
            Screens.texts(screen).forEach { println("  $it") }
            screen = Screens.next(5) ?: break
        }
    }
}
