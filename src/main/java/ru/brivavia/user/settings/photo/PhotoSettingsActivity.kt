/*
 * Shows the user's avatar and current photolayer, lets the user replace the avatar from the camera
 * or gallery, and lets them choose a photolayer from a three-column grid. The activity acts as a
 * passive view: onCreate builds the views, then creates and starts the presenter, and the
 * presenter answers through the View callbacks such as setData, displayPhotolayer,
 * setActivePhotolayer and showError. The views and adapter are set up before presenter.start, so
 * any callback it triggers finds them initialized. LoadState switches between the loading, error
 * and main views, and mainView is swipeLayout. The presenter is stopped in onDestroy.
 */
package ru.brivavia.user.settings.photo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import kotlinx.android.synthetic.main.activity_photo_settings.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.brivavia.network.response.Photolayer
import ru.brivavia.user.old.edit.photolayer.GridSpacingItemDecoration
import ru.brivavia.users.User
import ru.kingdom.R

class PhotoSettingsActivity : BaseActivity(), LoadState, PhotoSettingsPresenter.View {

    companion object {
        /**
         * These values are the positions of the picker dialog's items, so each constant must match
         * its index in the options list.
         */
        private const val CAMERA_AVATAR = 0
        private const val GALLERY_AVATAR = 1
        private const val CANCEL = 2

        fun createIntent(context: Context): Intent =
            Intent(context, PhotoSettingsActivity::class.java)
    }

    override lateinit var tvErrorMessage: TextView

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private lateinit var adapter: DelegationAdapter

    private lateinit var presenter: PhotoSettingsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_settings)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setListeners()
        setupRecyclerView()
        presenter = PhotoSettingsPresenter(
            this,
            Injection.provideGetMyUser(this),
            Injection.provideMakePhotoByCamera(this),
            Injection.providePickPhotosFromGallery(this),
            Injection.provideUpdateMyUserAvatar(),
            Injection.provideGetPhotolayers(),
            Injection.provideSetPhotolayer(),
            Injection.uiScheduler
        )
        presenter.start()
    }

    fun setListeners() {
        val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
        // With delay DEFAULT_DELAY_MS, a second tap inside that window does nothing, so only one
        // picker dialog opens.
        tvNewPhoto.setOnClickListener(object: View.OnClickListener {
            // Ignores repeated clicks until delayMs has passed
            private var notClicked: Boolean = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false

                    showPickerPhotoDialog()

                    view.postDelayed(
                        { notClicked = true },
                        delayMs
                    )
                }
            }
        })
    }

    private fun showPickerPhotoDialog() {
        // mapOf keeps insertion order, so values become the array [camera, gallery, cancel] and
        // the dialog's which index 0, 1 or 2 equals the key.
        val options = mapOf(
            CAMERA_AVATAR to getString(R.string.photo_picker_make_photo),
            GALLERY_AVATAR to getString(R.string.photo_picker_from_gallery),
            CANCEL to getString(R.string.photo_picker_cancel)
        )

        AlertDialog.Builder(this)
            .setItems(options.values.toTypedArray()) { dialog, which ->
                when (which) {
                    CAMERA_AVATAR -> presenter.makePhotoByCamera()
                    GALLERY_AVATAR -> presenter.pickPhotoFromGallery()
                    CANCEL -> dialog.dismiss()
                }
            }
            .show()
    }

    override fun onDeniedPermission(message: String) {
        toast(message)
    }

    /**
     * The system will no longer prompt, so the only way forward offered is opening the app's
     * settings screen.
     */
    override fun onNeverAskedAgainPermission(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                ContextUtils.openAppSettings(this)
            }
            .setCancelable(true)
            .show()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    override fun onAvatarPicked(path: String?) {
        // A null path is ignored and the current avatar image stays.
        path?.let { showAvatar(path) }
    }

    fun setupRecyclerView() {
        adapter = DelegationAdapter()
        adapter.delegatesManager.addDelegate(PhotolayerDelegate(this) {
            // The callback's argument indexes adapter.items, which displayPhotolayer fills with
            // the presenter's Photolayer list.
            val photolayer = adapter.items[it] as Photolayer
            presenter.onPhotolayerClick(photolayer)
        })
        recyclerView.layoutManager = GridLayoutManager(this, 3).also { recyclerView.layoutManager = it }
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        val interval = DimensionUtils.getDp(16f)
        // The column count 3 matches the GridLayoutManager, and 16dp is converted to pixels for
        // the gaps.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(3, interval, true))
        recyclerView.adapter = adapter
        // Pull-to-refresh reloads only the photolayers, and the spinner is stopped in
        // displayPhotolayer or showError.
        swipeLayout.setOnRefreshListener { presenter.reloadPhotolayers() }
    }

    override fun setData(user: User) {
        // A null avatar or photolayer URL leaves that image as it was.
        user.avatar?.maxAvailable?.let { avatarUrl ->
            showAvatar(avatarUrl)
        }

        user.photolayerUrl?.let { photolayerUrl ->
            showPhotolayer(photolayerUrl)
        }
    }

    private fun showPhotolayer(avatarUri: String) {
        ImageLoader.loadAsCircular(ivPhotolayer, avatarUri, null)
    }

    private fun showAvatar(avatarUri: String) {
        // The avatar gets a placeholder while loading, and the photolayer gets none.
        ImageLoader.loadAsCircular(ivAvatar, avatarUri, R.drawable.bg_members_placeholder)
    }

    override fun setActivePhotolayer(photolayerUri: String?) {
        // Every item is marked active only if its imageUrl equals photolayerUri. For example, with
        // items a and b and uri b, b becomes active and is shown, while a turns inactive. If
        // nothing matches, ivPhotolayer keeps its old image. A null uri activates items with a
        // null URL and clears the image.
        adapter.items.filterIsInstance(Photolayer::class.java).map {
            it.isActive = it.imageUrl == photolayerUri
            if (it.isActive) {
                it.imageUrl?.let {
                    showPhotolayer(it)
                } ?: ivPhotolayer.setImageDrawable(null)
            }
        }

        // The full refresh is needed because several items' isActive may have changed.
        adapter.notifyDataSetChanged()
    }

    override fun displayPhotolayer(layers: List<Photolayer>) {
        // Replaces the whole list rather than appending, then ends the refresh spinner.
        adapter.clear()
        adapter.addAll(layers)
        swipeLayout.isRefreshing = false
    }

    override fun showError(text: String?) {
        switchToError(true)
        // Stops the spinner as well, because a failed swipe refresh ends here instead of in
        // displayPhotolayer.
        swipeLayout.isRefreshing = false
        tvErrorMessage.text = text
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun reloadAction() {
        // Calls presenter.reload, whereas a swipe calls reloadPhotolayers.
        presenter.reload()
    }

    override val mainView: View
        get() = swipeLayout
}
