/*
 * Seeds the StandIn store directly with a currency, wallet texts, a badge, balances and apps, then
 * reads them back through the app's repositories. The repositories are built without the settings
 * object, yet they act for the user signed in through settings.signInAs. The second test writes an
 * email setting and checks that it persists, runs search and alias lookups, and then checks what
 * the store recorded for feedback and logs.
 */
package ru.brivavia.data.currency

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.brivavia.data.alias.AliasRepository
import ru.brivavia.data.app.AppRepository
import ru.brivavia.data.feedback.FeedbackRepository
import ru.brivavia.data.logs.LogsRepository
import ru.brivavia.data.rewards.RewardRepository
import ru.brivavia.data.search.SearchRepository
import ru.brivavia.data.settings.email.EmailSettingsRepository
import ru.brivavia.data.users.StateRepository
import ru.brivavia.testing.BackendTestRunner
import ru.brivavia.testing.StandIn
import ru.brivavia.testing.StandIn.newUser
import ru.brivavia.testing.StandIn.server
import ru.brivavia.testing.StandIn.signInAs
import ru.kingdom.standin.Badge

/** The wallet, rewards, state and the portal's small services, read from what the stand-in keeps. */
@RunWith(BackendTestRunner::class)
class WalletAndPortalTest {
    private val settings = StandIn.connect()
    private val app = RuntimeEnvironment.getApplication()
    private val store = server.store

    @Test
    fun walletRewardsAndState() {
        // currency is a pair of two strings, a title and a second value; only the pair's presence
        // matters here.
        store.currency = "Coins" to "aWNvbg=="
        store.walletTexts["instruction_mobile"] = "Earn coins by thanking"
        // amountPerUser is 3, so after one badge goes out with the transfer below, the giver has 3
        // - 1 = 2 left to send.
        val badge = Badge(store.newId(), "Helper", "Helps", "help.png", "care", amountPerUser = 3, accrual = 10)
        store.badges[badge.id] = badge
        val giver = newUser("Giver").apply { balance = 50 }
        val me = settings.signInAs(newUser("Taker"))
        // Arguments are taken taker first and giver second, as the checks below read them: the
        // taker's balance becomes 10 and the one transaction's sender is the giver.
        store.transfer(me, giver, 10, "Thanks", badge)

        val currency = CurrencyRepository(StandIn.schedulers)
        assertEquals(10, currency.getWalletState().blockingGet().wallet.balance)
        val item = currency.getPersonalTransactions(0, 20).blockingGet().items.single()
        assertEquals(Triple("accrual", giver.id, "Helper"), Triple(item.type, item.senderId, item.badgeTitle))
        assertEquals("Earn coins by thanking", currency.getInstruction().blockingGet().text)
        // StateRepository keeps its data in a SharedPreferences file named "state" opened with
        // mode 0.
        val state = StateRepository(app.getSharedPreferences("state", 0), StandIn.schedulers).getState().blockingGet()
        // The state reports the balance as a Double, so it is compared with a delta of 0.0.
        assertEquals(10.0, state.wallets!!.wallet.balance, 0.0)
        assertTrue("wallets" in state.features)

        val rewards = RewardRepository(StandIn.schedulers)
        assertEquals("Helper", rewards.getReward(badge.id).blockingGet().title)
        // 3 allowed per user minus the 1 already sent leaves an availableAmount of 2.
        assertEquals(2, rewards.getRewardsForSend(giver.id).blockingGet().single { it.id == badge.id }.availableAmount)
        assertEquals(1, me.let { ru.brivavia.data.users.UsersRepository(StandIn.schedulers).getUser(it.id).blockingGet().badges.single().count })
    }

    @Test
    fun settingsSearchAliasesAndSupport() {
        val me = settings.signInAs(newUser("Portal", "Searchable").apply { alias = "portal.user" })
        val email = EmailSettingsRepository()
        val mine = email.getAllSettings().blockingGet()
        assertTrue(mine.subscribeGetNewFollowers)
        // copy changes only subscribeGetNewFollowers and sends every other setting back as read.
        email.setAllSettings(mine.copy(subscribeGetNewFollowers = false)).blockingAwait()
        assertFalse(email.getAllSettings().blockingGet().subscribeGetNewFollowers)

        // The lowercase query matches the last name "Searchable", and only this user may be
        // returned.
        assertEquals(listOf(me.id), SearchRepository().search("searchable").blockingGet().users.items.map { it.id })
        assertEquals(me.id, AliasRepository().getDudeAlias("portal.user").blockingGet())
        // Apps are keyed by alias, and each maps to a pair of a title and a URL.
        store.apps["online_store"] = "shop" to "https://shop.stand.in/"
        assertEquals("https://shop.stand.in/", AppRepository(StandIn.schedulers).getAppByAlias("online_store").blockingGet().url)

        FeedbackRepository(app, StandIn.schedulers).sendFeedback("BrivaVia", null, "me@stand.in", null, "Hello").blockingAwait()
        // Only the start of the text is checked, so the repository may append to the message.
        assertTrue(store.feedback.last()["text"]!!.startsWith("Hello"))
        LogsRepository(StandIn.schedulers).sendLog(4, "Tag", "logged", Date(), server.baseUrl + "api/v1/logs.send").blockingAwait()
        assertEquals("logged", store.logs.last()["message"])
    }
}
