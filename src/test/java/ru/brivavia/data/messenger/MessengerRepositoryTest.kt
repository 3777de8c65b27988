/*
 * Checks MessengerRepository's saved messenger-push counter and its installed-messenger check
 * through the use cases built on it. Both schedulers are trampolines, so each Rx chain runs on the
 * test thread and has finished before the next line. The counter is read, raised by one and
 * written back twice, then cleared. The badge observer records every change along the way.
 */
package ru.brivavia.data.messenger

import android.content.pm.PackageInfo
import com.google.gson.Gson
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.messenger.SavedPushes

@RunWith(RobolectricTestRunner::class)
class MessengerRepositoryTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Giving io and computation the trampoline scheduler keeps the observeUnreadCount emissions in
     * step with the blocking calls.
     */
    private val repository = MessengerRepository(context, Gson(), object : RxSchedulers {
        override val io = Schedulers.trampoline()
        override val computation = Schedulers.trampoline()
    }, NetworkSettings(context))

    @Test
    fun messengerPushesAreCountedUntilLogoutClearsThem() {
        val getPushes = GetSavedMessengerPushes(repository)
        val savePushes = SaveMessengerPushes(repository)
        // Subscribed before any write; the expected values (1, 2, 0) contain no first 0, so no
        // value is expected until the first save.
        val badge = repository.observeUnreadCount().test()

        assertEquals(0, getPushes.execute(null).blockingGet().count)
        // As NotificationPresenter counts each messenger push
        repeat(2) {
            // Each round reads the count and saves count + 1: 0 becomes 1, then 1 becomes 2.
            getPushes.execute(null)
                .flatMapCompletable { savePushes.execute(SaveMessengerPushes.Params(SavedPushes(it.count + 1))) }
                .blockingAwait()
        }
        assertEquals(2, getPushes.execute(null).blockingGet().count)

        // As Logout clears them
        repository.saveMessengerPushes(null).blockingAwait()
        assertEquals(0, getPushes.execute(null).blockingGet().count)
        badge.assertValues(1, 2, 0)
    }

    @Test
    fun messengerCountsAsInstalledOnlyWhenItsPackageIs() {
        val check = CheckIsMessengerInstalled(repository)
        // With no matching package in Robolectric's package manager, the check yields false;
        // installing the package through the shadow turns it true.
        assertEquals(false, check.execute(null).blockingGet())

        // ru.kingdom's messenger
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "ru.brivavia.data.chat" })

        assertEquals(true, check.execute(null).blockingGet())
    }
}
