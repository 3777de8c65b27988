package ru.brivavia.testing

import org.robolectric.RuntimeEnvironment
import ru.brivavia.testing.StandIn.signInAs
import ru.kingdom.standin.User

/**
 * One test's hold on the stand-in (make it before the repositories): RestApi set up by
 * StandIn.connect(), and users made in the store and signed in by their tokens.
 */
class StandInSession {
    val app = RuntimeEnvironment.getApplication()!!
    val server = StandIn.server
    val store get() = server.store
    val settings = StandIn.connect()
    val schedulers = StandIn.schedulers

    /** A new user of the stand-in, not signed in. */
    fun user(firstName: String): User = store.addUser(null).apply { this.firstName = firstName; policyAccepted = true }

    /** Signs [user] in: the app's requests carry a token of theirs from now on. */
    fun signIn(user: User): User = settings.signInAs(user)

    fun signIn(firstName: String): User = signIn(user(firstName))
}
