/*
 * Shows one user's profile and routes its actions to other screens. onCreate binds the views,
 * builds the presenter with the user id from the intent, works out from the presenter whether this
 * is the user's own profile, wires the clicks and starts the presenter. The presenter then fills
 * the header, actions, currency, follow state and publications through the View methods.
 * isMyProfile decides which menu items appear and whether the status can be edited. The last
 * follow state reported is kept and returned from finish.
 */
package ru.brivavia.user.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import org.jetbrains.anko.toast
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.complaint.ComplaintActivity
import ru.brivavia.currency.MainBalanceActivity
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.brivavia.user.badge.GiveThanksActivity
import ru.brivavia.user.list.UserListActivity
import ru.brivavia.user.more.MoreInfoActivity
import ru.brivavia.user.profile.delegates.UserInfo
import ru.brivavia.user.settings.about_me.AboutMeSettingsActivity
import ru.brivavia.users.User
import ru.kingdom.R

/**
 * A user's profile: the header with avatar, name, position and presence status, the follow, write,
 * thanks and wallet actions, and the user's publications, which start with the info card (city, division,
 * followers). On finish it returns RESULT_OK with the user's id and follow flag, so a list that
 * opened it can update the row.
 */
class UserProfileActivity : BaseActivity(), UserProfilePresenter.View {

    /**
     * The same keys are used to open the screen and to build its result, so the unpack functions
     * read what finish writes.
     */
    companion object {
        private const val EXTRA_USER_ID = "ru.brivavia.extra.USER_ID"
        private const val EXTRA_IS_FOLLOWED = "ru.brivavia.extra.IS_FOLLOWED"

        fun createIntent(context: Context, userId: Long): Intent =
                Intent(context, UserProfileActivity::class.java).putExtra(EXTRA_USER_ID, userId)

        /**
         * Null when the profile closed before the follow state was known.
         */
        fun unpackIsFollowed(intent: Intent?): Boolean? =
                if (intent?.hasExtra(EXTRA_IS_FOLLOWED) == true) intent.getBooleanExtra(EXTRA_IS_FOLLOWED, false) else null

        /**
         * Returns -1L when there is no intent or no id in it.
         */
        fun unpackUserId(intent: Intent?): Long = intent?.getLongExtra(EXTRA_USER_ID, -1L) ?: -1L
    }

    private lateinit var presenter: UserProfilePresenter
    /**
     * The id is read on first use, which happens while the presenter is built in onCreate.
     */
    private val userId by lazy { intent.getLongExtra(EXTRA_USER_ID, -1L) }

    private lateinit var ivAvatar: ImageView
    private lateinit var ivPhotolayer: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvPosition: TextView
    private lateinit var tvStatus: TextView
    private lateinit var vgActions: View
    private lateinit var btnFollow: Button
    private lateinit var btnWrite: Button
    private lateinit var btnReward: Button
    private lateinit var vgCurrency: View
    private lateinit var ivCurrency: ImageView
    private lateinit var tvCurrencyName: TextView
    private lateinit var tvBalance: TextView
    private lateinit var vpProfile: ViewPager

    /**
     * Holds the messenger lookup. It is cleared in onDestroy so a late answer no longer reaches
     * this screen.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Stays null until the presenter reports a follow state. finish writes the extra only when it
     * is set.
     */
    private var isFollowed: Boolean? = null
    /**
     * Set once in onCreate. It controls the menu items, tapping the status, and the prompt shown
     * for an empty status.
     */
    private var isMyProfile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        Amplitude.getInstance().logEvent("Opened UserProfile")

        ivAvatar = findViewById(R.id.ivAvatar)
        ivPhotolayer = findViewById(R.id.ivPhotolayer)
        tvName = findViewById(R.id.tvName)
        tvPosition = findViewById(R.id.tvPosition)
        tvStatus = findViewById(R.id.tvStatus)
        vgActions = findViewById(R.id.vgActions)
        btnFollow = findViewById(R.id.btnFollow)
        btnWrite = findViewById(R.id.btnWrite)
        btnReward = findViewById(R.id.btnReward)
        vgCurrency = findViewById(R.id.vgCurrency)
        ivCurrency = findViewById(R.id.ivCurrency)
        tvCurrencyName = findViewById(R.id.tvCurrencyName)
        tvBalance = findViewById(R.id.tvBalance)
        vpProfile = findViewById(R.id.vpProfile)

        presenter = UserProfilePresenter(this,
                Injection.provideGetMyOfflineUser(this),
                Injection.provideGetUserInfo(this),
                Injection.provideFollowUser(this),
                Injection.provideAuthDataSource(this),
                Injection.provideGetOfflineState(this),
                Injection.provideGetUserStats(),
                Injection.provideNetworkSettings(this),
                Injection.provideFollowerUsers(),
                Injection.provideGetWalletState(),
                Injection.provideUpdatePresenceStatus(),
                Injection.uiScheduler,
                userId)
        // This needs the presenter to exist, because selfUserId comes from it.
        isMyProfile = presenter.selfUserId == userId

        btnFollow.onClick { presenter.changeFollowState() }
        btnWrite.onClick { presenter.openChat() }
        btnReward.onClick { startActivity(GiveThanksActivity.createIntent(this, userId)) }
        vgCurrency.onClick { startActivity(MainBalanceActivity.createIntent(this)) }
        // Only the own profile opens the status editor when the status is tapped.
        tvStatus.onClick { if (isMyProfile) showStatusDialog() }

        // Started last, after the listeners and isMyProfile are ready for the callbacks.
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        // Pending messenger lookups are dropped along with the presenter.
        subscriptions.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_user_profile, menu)
        // The own profile shows the status and edit items. Other profiles show complain instead.
        menu.findItem(R.id.action_status).isVisible = isMyProfile
        menu.findItem(R.id.action_edit).isVisible = isMyProfile
        menu.findItem(R.id.action_complain).isVisible = !isMyProfile
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_qr -> presenter.openQR()
            R.id.action_followers -> startActivity(UserListActivity.openForFollowers(this, userId))
            R.id.action_following -> startActivity(UserListActivity.openForFollowing(this, userId))
            R.id.action_status -> showStatusDialog()
            R.id.action_edit -> startActivity(AboutMeSettingsActivity.createIntent(this))
            // The name is taken from the header text at the moment of the tap.
            R.id.action_complain -> startActivity(ComplaintActivity.openPersonComplaint(this, tvName.text.toString(), userId))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Called by the info card's "more" button in the publications page.
     */
    fun onMoreClick() {
        Amplitude.getInstance().logEvent("UserProfile: clicked on more")
        startActivity(MoreInfoActivity.createIntent(this, userId))
    }

    override fun finish() {
        // Always returns RESULT_OK, even on a plain back press. If the follow state was never
        // known, the result carries only the id, and unpackIsFollowed gives null.
        val data = Intent().putExtra(EXTRA_USER_ID, userId)
        isFollowed?.let { data.putExtra(EXTRA_IS_FOLLOWED, it) }
        setResult(Activity.RESULT_OK, data)
        super.finish()
    }

    override fun changeFollowState(isFollowing: Boolean) {
        // Remembered so that finish can report it.
        isFollowed = isFollowing
        btnFollow.setText(if (isFollowing) R.string.profile_action_unfollow else R.string.profile_action_follow)
    }

    override fun fillUserHeader(user: User) {
        supportActionBar?.title = user.shortFullName
        tvName.text = user.fullName
        tvPosition.text = user.info.position
        // An empty position is hidden rather than leaving a blank line.
        tvPosition.visibility = if (user.info.position.isEmpty()) View.GONE else View.VISIBLE
        ImageLoader.loadAsCircular(ivAvatar, user.avatar?.thumbX2, R.drawable.bg_members_placeholder)
        // The photolayer view is shown only when there is a URL to load.
        if (user.photolayerUrl != null) {
            ivPhotolayer.visibility = View.VISIBLE
            ImageLoader.loadAsCircular(ivPhotolayer, user.photolayerUrl, null)
        } else {
            ivPhotolayer.visibility = View.GONE
        }
        // Missing presence values become empty strings, which setStatus then leaves out.
        setStatus(user.presenceStatusIcon ?: "", user.presenceStatus ?: "")
    }

    override fun showUserInfo(userInfo: UserInfo) {
        // A new adapter is made on each call, keyed by presenter.user.id rather than the id from
        // the intent.
        vpProfile.adapter = UserProfileAdapter(this, supportFragmentManager, presenter.user.id, userInfo)
    }

    override fun showError(message: String?) {
        // Falls back to the generic request error when there is no message.
        toast(message ?: getString(R.string.data_request_error_message))
    }

    override fun openOuterChat() {
        // If the messenger app cannot be opened, a toast says so. A failed lookup is shown through
        // showError.
        subscriptions += Injection.provideGetMessengerPackage(this).execute(null)
                .observeOn(Injection.uiScheduler)
                .subscribe({ pkg ->
                    if (!ContextUtils.openApp(this, pkg)) {
                        toast(getString(R.string.messenger_chat_not_installed))
                    }
                }, { showError(it.message) })
    }

    override fun openInnerChat(user: User) {
        startActivity(SingleChatActivity.openSingleChat(this, user))
    }

    /**
     * No QR drawing library is at hand, so the profile link is shown as text and can be shared.
     */
    override fun openQR(text: String) {
        // Share sends the profile link as plain text through the system chooser.
        AlertDialog.Builder(this)
                .setTitle(R.string.profile_qr_title)
                .setMessage(text)
                .setPositiveButton(R.string.sharing_chooser_title) { _, _ ->
                    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    startActivity(Intent.createChooser(share, getString(R.string.sharing_chooser_title)))
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    override fun showActions() {
        vgActions.visibility = View.VISIBLE
    }

    override fun hideActions() {
        vgActions.visibility = View.GONE
    }

    override fun hideCurrency() {
        vgCurrency.visibility = View.GONE
    }

    override fun showCurrency(text: String, image: Bitmap?) {
        vgCurrency.visibility = View.VISIBLE
        tvCurrencyName.text = text
        ivCurrency.setImageBitmap(image)
    }

    override fun setBalance(text: String?) {
        tvBalance.text = text
    }

    override fun showActionReward() {
        btnReward.visibility = View.VISIBLE
    }

    override fun setStatus(icon: String, text: String) {
        // Icon "X" with text "Away" gives "X Away", and an empty icon gives "Away". When both are
        // empty the result is "".
        val status = listOf(icon, text).filter { it.isNotEmpty() }.joinToString(" ")
        // An empty own status becomes a prompt to set one, while an empty status on someone else's
        // profile stays empty.
        tvStatus.text = if (status.isEmpty() && isMyProfile) getString(R.string.profile_status_set) else status
        // The check is on the final text, so the own-profile prompt stays visible.
        tvStatus.visibility = if (tvStatus.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The own presence status: an emoji and a short text.
     */
    private fun showStatusDialog() {
        // The view is inflated with no parent because the dialog hosts it.
        val view = layoutInflater.inflate(R.layout.dialog_presence_status, null)
        val etIcon = view.findViewById<EditText>(R.id.etStatusIcon)
        val etText = view.findViewById<EditText>(R.id.etStatusText)
        AlertDialog.Builder(this)
                .setTitle(R.string.profile_status_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val icon = etIcon.text.toString().trim()
                    val text = etText.text.toString().trim()
                    // The header is updated right away with the trimmed values, without waiting
                    // for the presenter.
                    presenter.updateStatus(icon, text)
                    setStatus(icon, text)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
