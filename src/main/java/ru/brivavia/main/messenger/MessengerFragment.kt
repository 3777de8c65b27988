/*
 * Shows a message and a button for the companion messenger app. Two lookups are chained: whether
 * the app is installed, then its package name. Their results are paired and applied on the UI
 * scheduler, and the fields that openMessenger reads are filled at the same time. A tap before the
 * results arrive does nothing because the package is still null. Subscriptions are cleared
 * together with the view.
 */
package ru.brivavia.main.messenger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainPresenter
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.messenger.SavedPushes
import ru.kingdom.R
import timber.log.Timber

/**
 * The messenger tab when there is no chat server (apiUrl is null): the chat lives in the companion
 * messenger app. The button opens that app when it is installed, otherwise its store page.
 */
class MessengerFragment : Fragment() {

    private val subscriptions = CompositeDisposable()
    private var isInstalled = false
    private var messengerPackage: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_messenger, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessengerMessage)
        val btnOpen = view.findViewById<Button>(R.id.btnOpenMessenger)
        // The listener is set before the lookup finishes, and the button keeps its layout state
        // until the result sets its text and makes it visible.
        btnOpen.setOnClickListener { openMessenger() }

        val context = requireContext()
        subscriptions += Injection.provideIsMessengerInstalledCheck(context).execute(null)
                .flatMap { installed ->
                    Injection.provideGetMessengerPackage(context).execute(null).map { installed to it }
                }
                .observeOn(Injection.uiScheduler)
                .subscribe({ (installed, pkg) ->
                    isInstalled = installed
                    messengerPackage = pkg
                    tvMessage.setText(if (installed) R.string.messenger_installed_message else R.string.messenger_chat_not_installed)
                    btnOpen.setText(if (installed) R.string.messenger_open else R.string.messenger_install)
                    btnOpen.visibility = View.VISIBLE
                }, { Timber.e(it) })
    }

    private fun openMessenger() {
        // A null package means the lookup has not finished yet or failed and was only logged, so
        // the tap is ignored.
        val pkg = messengerPackage ?: return
        // The count reset is fired and not awaited before the host opens the app. A host activity
        // that is not a MainPresenter.View skips the opening, but the reset still runs.
        if (isInstalled) {
            // The pushes counted for the tab's badge are seen once the messenger opens.
            subscriptions += Injection.provideSaveMessengerPushes(requireContext())
                    .execute(SaveMessengerPushes.Params(SavedPushes(0)))
                    .subscribe({}, { Timber.e(it) })
            (activity as? MainPresenter.View)?.openMessenger(pkg)
        } else {
            ContextUtils.openAppPageInGooglePlay(requireContext(), pkg)
        }
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the container usable if this fragment instance creates its
        // view again.
        subscriptions.clear()
        super.onDestroyView()
    }
}
