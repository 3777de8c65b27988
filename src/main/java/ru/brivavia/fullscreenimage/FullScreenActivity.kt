/*
 * Shows a swipeable full-screen gallery of the FullscreenData list passed through createIntent,
 * with the toolbar title tracking the page. In remove mode the menu offers removal instead of
 * sharing, and the remaining list goes back to the caller as the result on back, readable with
 * unpackPhotos. Sharing loads the current image as a bitmap and has FullscreenPresenter write it
 * to a file. When the presenter calls back, the file is shared through a FileProvider URI.
 */
package ru.brivavia.fullscreenimage

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager

import com.amplitude.api.Amplitude
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import kotlinx.android.synthetic.main.activity_fullscreen.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.utils.SharingUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

class FullScreenActivity : BaseActivity(),
    ImageAdapter.ClickListener,
    FullscreenPresenter.View {

    private lateinit var imageAdapter: ImageAdapter
    private lateinit var presenter: FullscreenPresenter

    private val imageList by lazy {
        // A missing photos extra fails on !!, so the intent has to come from createIntent.
        intent.getParcelableArrayListExtra<FullscreenData>(EXTRA_PHOTOS)!!
    }

    private val startPosition by lazy {
        intent.getIntExtra(EXTRA_START_POS, DEFAULT_START_POSITION)
    }

    private val withRemove by lazy {
        intent.getBooleanExtra(EXTRA_WITH_REMOVE, false)
    }

    private var isVisibleViews = true

    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        findViewById<View>(R.id.scrimTop).background.alpha = SCRIM_TOP_ALPHA
        imageAdapter = ImageAdapter(imageList, this)
        vpImages.adapter = imageAdapter
        vpImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageSelected(position: Int) = displayImageInfo(position)
            override fun onPageScrollStateChanged(state: Int) = Unit
        })
        if (startPosition != 0) {
            vpImages.currentItem = startPosition
        }
        // The title is set directly because, at start position 0, no page change goes through the
        // listener.
        displayImageInfo(startPosition)
        Amplitude.getInstance().logEvent("Opened Fullscreen")
        presenter = FullscreenPresenter(this, Injection.uiScheduler, Injection.rxSchedulers)
        presenter.start()
    }

    override fun onPhotoClick() {
        val visibility = if (isVisibleViews) View.GONE else View.VISIBLE
        toolbar?.visibility = visibility
        findViewById<View>(R.id.scrimTop).visibility = visibility
        isVisibleViews = !isVisibleViews
    }

    /**
     * The title shows the 1-based page and the total, so position 2 of 5 images formats with 3 and
     * 5. A single image clears the title.
     */
    private fun displayImageInfo(position: Int) {
        val title = if (imageList.size > 1) {
            getString(R.string.fullscreen_from, position + 1, imageList.size)
        } else {
            null
        }

        supportActionBar?.title = title
    }

    companion object {
        private const val SCRIM_TOP_ALPHA = 180
        private const val EXTRA_PHOTOS = "ru.kingdom.extra.PHOTOS"
        private const val EXTRA_START_POS = "ru.kingdom.extra.START_POS"
        private const val EXTRA_WITH_REMOVE = "ru.kingdom.extra.WITH_REMOVE"
        private const val DEFAULT_START_POSITION = 0

        /**
         * Photos are copied into an ArrayList because putParcelableArrayListExtra accepts only
         * that type.
         */
        fun createIntent(context: Context, photos: List<FullscreenData>,
                         startPos: Int = DEFAULT_START_POSITION, withRemove: Boolean = false): Intent =
                Intent(context, FullScreenActivity::class.java).apply {
                    putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(photos))
                    putExtra(EXTRA_START_POS, startPos)
                    putExtra(EXTRA_WITH_REMOVE, withRemove)
                }

        /**
         * Reads the list that onBackPressed returns in remove mode. The result is null when there
         * is no data or no extra.
         */
        fun unpackPhotos(data: Intent?): List<FullscreenData>? =
                data?.getParcelableArrayListExtra(EXTRA_PHOTOS)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_fullscreen, menu)
        menu?.apply {
            // Share and remove are exclusive: only one of the two items is shown, chosen by
            // withRemove.
            findItem(R.id.action_share)?.isVisible = !withRemove
            findItem(R.id.action_remove)?.isVisible = withRemove
        }
        return true
    }

    private fun saveImage(image: FullscreenData) {
        // The dialog opened here is closed on load failure. On success the flow continues in the
        // presenter and in onFileFromBitmapCreated.
        showLoadingDialog()
        ImageLoader.loadWithTokenAndInt(this, object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(image: Bitmap, transition: Transition<in Bitmap>?) {
                presenter.createFileFromBitmap(this@FullScreenActivity, image)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                dismissLoadingDialog()
            }
        }, image.imageUri, null)
    }

    override fun onFileFromBitmapCreated(file: File) {
        // The authority packageName + ".provider" must match the app's declared FileProvider, or
        // getUriForFile throws IllegalArgumentException.
        val fileURI: Uri = FileProvider.getUriForFile(this, packageName + ".provider", file)
        SharingUtils.sharingTextAndImage(this, "", fileURI)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                saveImage(imageList[vpImages.currentItem])
                true
            }
            R.id.action_remove -> processImageRemoving()
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Removes the current photo and rebuilds the pager by reassigning the adapter. Removing the
     * only remaining photo leaves at once through onBackPressed, which returns the empty list. If
     * the removed photo was the last page, the position steps back: 3 photos at position 2 leave 2
     * photos at position 1. At position 0, the next photo moves into place.
     */
    private fun processImageRemoving(): Boolean {
        var pos = vpImages.currentItem
        imageAdapter.photos.removeAt(vpImages.currentItem)
        if (imageAdapter.photos.isEmpty()) {
            onBackPressed()
            return true
        }
        vpImages.adapter = imageAdapter
        if (imageAdapter.photos.size == pos) {
            pos--
        }
        displayImageInfo(pos)
        vpImages.currentItem = pos
        return true
    }

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it while the bitmap loads.
     */
    override fun showLoadingDialog() {
        progressDialog = ProgressDialog.show(this, null,
                getString(R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        // Cleared so that a repeated dismiss does nothing.
        progressDialog = null
    }

    override fun onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // won't receive it.
        if (withRemove) {
            setResult(Activity.RESULT_OK, Intent().apply {
                putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(imageAdapter.photos))
            })
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

}
