/*
 * Shows image docs in a ViewPager whose adapter can end with a blank page. Showing that page asks
 * the presenter to load the next docs. The activity receives the images, start position and
 * load_more_url through createIntent. The presenter answers with showMoreImages or showError, and
 * either answer frees the isLoading guard for the next attempt. On back, the result carries
 * whether docs were loaded, whether paging is done and the current load_more_url, which the
 * companion's unpack functions read.
 */
package ru.brivavia.fullscreenimage.docs

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager

import java.io.File

import kotlinx.android.synthetic.main.activity_fullscreen.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.utils.SharingUtils
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

/**
 * Pages through the image docs of a docs list and, on reaching the blank page after the last
 * image, loads the list's next pages by load_more_url. The docs loaded here are saved by the
 * presenter, and the result tells the list to merge them and where paging stands now.
 */
class FullscreenDocsActivity : BaseActivity(),
    FullscreenDocsPresenter.View,
    FullscreenDocsAdapter.ClickListener {

    private lateinit var imageAdapter: FullscreenDocsAdapter
    private lateinit var presenter: FullscreenDocsPresenter

    /**
     * Lazy, because the intent can only be read once the activity exists.
     */
    private val startPosition by lazy {
        intent.getIntExtra(EXTRA_START_POS, DEFAULT_START_POSITION)
    }

    /**
     * Flipped by each tap on the photo; true while the toolbar and the top scrim are shown.
     */
    private var isVisibleViews = true

    /**
     * Stops a second load from starting while one is running, for example when the trailing page
     * is selected again mid-load.
     */
    private var isLoading = false

    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        // Out of 255, so the top scrim is partly see-through.
        findViewById<View>(R.id.scrimTop).background.alpha = SCRIM_TOP_ALPHA
        presenter = FullscreenDocsPresenter(this,
                Injection.provideGetDocs(this),
                Injection.provideDownloadFile(this),
                Injection.provideSaveLoadedDocsInFullscreen(this),
                intent.getStringExtra(EXTRA_LOAD_MORE_URL),
                Injection.uiScheduler,
                Injection.rxSchedulers)
        // Throws if the intent lacks EXTRA_PHOTOS, so callers need to build it with createIntent.
        imageAdapter = FullscreenDocsAdapter(intent.getParcelableArrayListExtra<FullscreenData>(EXTRA_PHOTOS)!!, this)
        // The blank trailing page is only kept while there is a next page to load.
        imageAdapter.addAll(emptyList(), !presenter.isNoMoreData)
        vpImages.adapter = imageAdapter
        vpImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageSelected(position: Int) = onPageShown(position)
            override fun onPageScrollStateChanged(state: Int) = Unit
        })
        if (startPosition > 0) {
            vpImages.currentItem = startPosition
        }
        // Shows the title for the page the pager opens on, and starts a load if that page is
        // already the trailing one. For example, with an empty image list, page 0 is the trailing
        // page and loads at once.
        onPageShown(vpImages.currentItem)
        presenter.start()
    }

    private fun onPageShown(position: Int) {
        displayImageInfo(position)
        // For example, with 3 images the trailing page is position 3, and 3 >= 3 starts the load.
        if (position >= imageAdapter.imagesCount && !isLoading) {
            isLoading = true
            presenter.loadDocs(position)
        }
    }

    private fun displayImageInfo(position: Int) {
        // The trailing page shows the loading text; a single image with nothing more to load gets
        // no title.
        supportActionBar?.title = when {
            position >= imageAdapter.imagesCount -> getString(R.string.data_loading_message)
            // For example, position 0 of 3 images formats fullscreen_from with 1 and 3.
            imageAdapter.imagesCount > 1 -> getString(R.string.fullscreen_from, position + 1, imageAdapter.imagesCount)
            else -> null
        }
    }

    override fun showMoreImages(images: List<FullscreenData>, isNoMoreData: Boolean, adapterPosition: Int) {
        isLoading = false
        imageAdapter.addAll(images, !isNoMoreData)
        // Without more images the trailing page is gone, and the pager falls back to the last one.
        displayImageInfo(vpImages.currentItem)
    }

    override fun onPhotoClick() {
        // The toolbar and the top scrim are hidden or shown together, so the image can be seen
        // full screen.
        val visibility = if (isVisibleViews) View.GONE else View.VISIBLE
        toolbar?.visibility = visibility
        findViewById<View>(R.id.scrimTop).visibility = visibility
        isVisibleViews = !isVisibleViews
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_fullscreen_docs, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The trailing page holds no image, so there is nothing to share or download there.
        val image = imageAdapter.photos.getOrNull(vpImages.currentItem)
        return when (item.itemId) {
            R.id.action_share -> {
                image?.let { presenter.shareImage(this, it) }
                true
            }
            R.id.action_download -> {
                image?.let {
                    // The name falls back to the url's last path segment, then to an empty string;
                    // the same name goes to the toast and to the download.
                    val name = it.fileName ?: Uri.parse(it.imageUri).lastPathSegment.orEmpty()
                    toast(getString(R.string.file_download_added_queue, name))
                    presenter.downloadImage(it.imageUri, name)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun shareImage(file: File) {
        // The authority must match a FileProvider declared in the app's manifest under packageName
        // plus ".provider", or getUriForFile throws.
        val fileURI: Uri = FileProvider.getUriForFile(this, packageName + ".provider", file)
        SharingUtils.sharingTextAndImage(this, "", fileURI)
    }

    override fun showLoadingDialog() {
        // Indeterminate and not cancelable, so the dialog stays until dismissLoadingDialog is
        // called.
        progressDialog = ProgressDialog.show(this, null,
                getString(R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        // Cleared so that a later dismiss without a new show does nothing.
        progressDialog = null
    }

    override fun showError(message: String?) {
        // Showing the trailing page again retries the load.
        isLoading = false
        toast(message ?: getString(R.string.data_request_error_message))
    }

    override fun onBackPressed() {
        // RESULT_OK is set on every back press, even when nothing was loaded; the caller reads the
        // extras to see what changed.
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(EXTRA_NEW_DOCS_LOADED, presenter.hasLoadedDocs())
            putExtra(EXTRA_IS_NO_MORE_DATA, presenter.isNoMoreData)
            putExtra(EXTRA_LOAD_MORE_URL, presenter.loadMoreUrl)
        })
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Stopped before super, so the presenter's work ends while the activity still exists.
        presenter.stop()
        super.onDestroy()
    }

    companion object {
        private const val SCRIM_TOP_ALPHA = 180
        private const val EXTRA_PHOTOS = "ru.kingdom.extra.PHOTOS"
        private const val EXTRA_START_POS = "ru.kingdom.extra.START_POS"
        private const val EXTRA_LOAD_MORE_URL = "ru.kingdom.extra.LOAD_MORE_URL"
        private const val EXTRA_NEW_DOCS_LOADED = "ru.kingdom.extra.NEW_DOCS_LOADED"
        private const val EXTRA_IS_NO_MORE_DATA = "ru.kingdom.extra.IS_NO_MORE_DATA"
        private const val DEFAULT_START_POSITION = 0

        fun createIntent(context: Context, photos: List<FullscreenData>, startPos: Int, loadMoreUrl: String?): Intent =
                Intent(context, FullscreenDocsActivity::class.java).apply {
                    putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(photos))
                    putExtra(EXTRA_START_POS, startPos)
                    putExtra(EXTRA_LOAD_MORE_URL, loadMoreUrl)
                }

        /**
         * Null when there is no result or the extra is absent, which the caller can tell apart
         * from false.
         */
        fun unpackNewDocsLoaded(data: Intent?): Boolean? =
                data?.takeIf { it.hasExtra(EXTRA_NEW_DOCS_LOADED) }?.getBooleanExtra(EXTRA_NEW_DOCS_LOADED, false)

        fun unpackIsNoMoreData(data: Intent?): Boolean? =
                data?.takeIf { it.hasExtra(EXTRA_IS_NO_MORE_DATA) }?.getBooleanExtra(EXTRA_IS_NO_MORE_DATA, false)

        /**
         * Null when no result came back or when paging has no next address.
         */
        fun unpackLoadMoreUrl(data: Intent?): String? =
                data?.getStringExtra(EXTRA_LOAD_MORE_URL)
    }

}
