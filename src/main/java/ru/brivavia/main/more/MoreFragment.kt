/*
 * Runs the "more" menu screen, which opens the app's other sections and shows the signed-in user's
 * data. onCreate logs an analytics event and builds a MorePresenter from injected dependencies.
 * onViewCreated wires the state views and click handlers, then starts the presenter. The presenter
 * reports back through the View callbacks: the loaded user goes to the hosting MainActivity,
 * progress and error switch the visible state, and showApp reveals an extra row that opens a web
 * page. Most rows debounce taps with their own flag, which resets after
 * ViewCompatUtils.DEFAULT_DELAY_MS. The camera permission for the QR scanner goes through
 * PermissionsDispatcher's generated helpers.
 */
package ru.brivavia.main.more

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.amplitude.api.Amplitude

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

import ru.brivavia.app.R
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.qr.QRActivity
import ru.brivavia.users.User

import ru.brivavia.group.list.GroupsListActivity
import ru.brivavia.event.list.EventsListActivity
import ru.brivavia.about.AboutActivity
import ru.brivavia.references.ReferencesActivity
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.debug.DebugActivity
import ru.brivavia.references.WebViewActivity
import ru.brivavia.user.settings.UserSettingsActivity

import timber.log.Timber

/**
 * PermissionsDispatcher's annotation processor reads this annotation and generates
 * openQRCodeWithPermissionCheck and the two-argument onRequestPermissionsResult used below.
 */
@RuntimePermissions
class MoreFragment : BaseFragment(), LoadState, MorePresenter.View {
    /**
     * Looked up again on every access instead of being cached, so it may only be read while the
     * fragment has a view; requireView throws otherwise.
     */
    override val mainView: View get() = requireView().findViewById(R.id.linearLayout)

    /**
     * Must be assigned before showError reads it. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var tvErrorMessage: TextView


    /**
     * Lateinit like tvErrorMessage. initCrossFadeAnimator runs first in onViewCreated, before
     * presenter.start can trigger any state switch.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fires each time a fragment instance is created, including recreation after a
        // configuration change.
        Amplitude.getInstance().logEvent("Opened Menu")
        // Built in onCreate rather than onViewCreated, so one presenter serves the whole fragment
        // instance until onDestroy stops it. It gets this fragment as its view, and the callbacks
        // below use requireView, so they expect a live view.
        presenter = MorePresenter(
            this,
            getMyUser = Injection.provideGetMyUser(requireContext()),
            getAppByAliasLink = Injection.provideGetAppLink(),
            authDataSource = Injection.provideAuthDataSource(requireContext()),
            uiScheduler = Injection.uiScheduler
        )
    }

    /**
     * Assigned in onCreate, which runs before onViewCreated, reloadAction and onDestroy read it.
     */
    lateinit var presenter: MorePresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Layout comes from ru.kingdom.R while the view ids come from ru.brivavia.app.R.
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(ru.kingdom.R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The animator and the load/error views are set up before presenter.start on the last
        // line, so an immediate showProgress or showError finds them ready.
        initCrossFadeAnimator()
        addLoadAndErrorViews(requireContext())
        setupListeners()
        // Unlike the rows in setupListeners, settings has no debounce, so a fast double tap can
        // start UserSettingsActivity twice.
        requireView().findViewById<View>(R.id.vgSettings).setOnClickListener { startActivity(UserSettingsActivity.createIntent(requireActivity())) }
        // The row is hidden, but setupListeners still attaches a listener to it, so making it
        // visible again is enough to enable it.
        requireView().findViewById<View>(R.id.vgDebug).visibility = View.GONE
        presenter.start()
    }

    // Each listener ignores further clicks until the delay has passed.
    private fun setupListeners() {
        // The notClicked flag belongs to each listener object, so rows debounce independently.
        // Tapping Groups and then Events within the delay opens both screens, but tapping Groups
        // twice opens it once.
        requireView().findViewById<View>(R.id.vgGroups).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(GroupsListActivity.forOpenGroup(requireActivity()))
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        requireView().findViewById<View>(R.id.vgEvents).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(EventsListActivity.createIntent(requireActivity()))
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        requireView().findViewById<View>(R.id.vgAbout).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(Intent(requireActivity(), AboutActivity::class.java))
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        requireView().findViewById<View>(R.id.vgReferences).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(ReferencesActivity.createIntent(requireActivity()))
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        requireView().findViewById<View>(R.id.vgSupport).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Passes null as the second argument, unlike any other caller here.
                    startActivity(FeedbackActivity.createIntent(requireActivity(), null))
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        requireView().findViewById<View>(R.id.vgPages).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(ReferencesActivity.createCustomPagesIntent(requireActivity()))
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        requireView().findViewById<View>(R.id.vgQRCode).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // The generated helper calls openQRCode right away if camera access is already
                    // granted, and otherwise asks for it. The debounce timer starts either way,
                    // even while the permission dialog is showing.
                    openQRCodeWithPermissionCheck()
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
        requireView().findViewById<View>(R.id.vgDebug).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(DebugActivity.createIntent(requireActivity()))
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }

    /**
     * Called by the generated permission code once CAMERA is granted.
     * openQRCodeWithPermissionCheck is the entry point for taps.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    fun openQRCode() {
        startActivity(QRActivity.createIntent(requireActivity()))
    }

    /**
     * Forwards to the generated extension so a grant made in the system dialog reaches openQRCode.
     * Without this line the QR screen would never open after the first grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The cast assumes the host is MainActivity. Under another host, or once the fragment is
     * detached, the exception is caught and logged, and the user info is dropped.
     */
    override fun onMyUserLoaded(user: User) {
        try {
            Timber.i("On my user loaded: $user")
            (requireActivity() as MainActivity).setUserInfo(user)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Presenter callback that moves the screen into the loading state through LoadState.
     */
    override fun showProgress() {
        switchToLoad(true)
    }

    /**
     * Returns to the main content (mainView) through LoadState.
     */
    override fun hideProgress() {
        switchToMain(true)
    }

    /**
     * Can be called more than once. setOnClickListener replaces the earlier listener, so listeners
     * never stack, and each call resets the row's debounce flag.
     */
    override fun showApp(text: String) {
        requireView().findViewById<View>(R.id.vgApp).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvApp).text = text
        requireView().findViewById<View>(R.id.vgApp).setOnClickListener(object : View.OnClickListener {
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // The row label text is also passed to the intent. url, code and selfUserId
                    // are read from the presenter at tap time, not when showApp ran, so the latest
                    // values are used.
                    startActivity(
                        WebViewActivity.createIntent(
                            requireContext(),
                            text,
                            presenter.url!!,
                            null,
                            null,
                            presenter.code,
                            presenter.selfUserId
                        )
                    )
                    view.postDelayed(object : Runnable {
                        override fun run() {
                            notClicked = true
                        }
                    }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }

    /**
     * The message is written before switching, so the error view appears with its new text rather
     * than the previous one.
     */
    override fun showError(message: String) {
        tvErrorMessage.text = message
        switchToError(true)
    }

    /**
     * Shows progress right away and then restarts the same presenter instance, which loads the
     * user and app link again.
     */
    override fun reloadAction() {
        showProgress()
        presenter.start()
    }

    override fun onDestroy() {
        Timber.i("Calling onDestroyed")
        // The presenter is stopped before super.onDestroy, while the fragment still exists, so its
        // work ends together with this fragment instance.
        presenter.stop()
        super.onDestroy()
    }
}
