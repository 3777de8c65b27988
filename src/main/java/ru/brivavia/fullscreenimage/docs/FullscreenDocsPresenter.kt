/*
 * Pages through group docs for the fullscreen viewer. loadDocs follows loadMoreUrl, keeps and
 * persists all fetched docs, and turns FILE docs that have an image into FullscreenData for
 * View.showMoreImages, together with the end-of-data flag and the requesting adapter position. It
 * also shares an image by loading it as a bitmap and writing it to a file off the UI thread, and
 * it starts downloads. Every Rx subscription goes into the inherited subscriptions, and load and
 * download errors are logged and shown.
 */
package ru.brivavia.fullscreenimage.docs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import io.reactivex.Scheduler
import io.reactivex.Single
import java.io.File
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.base.utils.BitmapUtils
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.GetDocs
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.group.SaveLoadedDocsInFullscreen
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class FullscreenDocsPresenter(
	private val view: View,
	private val getGroupDocs: GetDocs,
	private val downloadFile: DownloadFile,
	private val saveLoadedDocsInFullscreen: SaveLoadedDocsInFullscreen,
	startLoadMoreUrl: String?,
	@UiThread private val uiScheduler: Scheduler,
	@UiThread private val rxSchedulers: RxSchedulers
): SubscriptionsPresenter() {
	
	/**
	 * A null value means no further page exists, so isNoMoreData starts as true when no start URL
	 * is given.
	 */
	internal var loadMoreUrl: String? = startLoadMoreUrl
		private set
	internal var isNoMoreData = startLoadMoreUrl == null
		private set
	/**
	 * Holds the position of the last request so reloadDocs can retry it. It is -1 before any load.
	 */
	private var currentLoadAdapterPosition = -1
	private var docs = ArrayList<Doc>()
	
	internal fun hasLoadedDocs(): Boolean =
		docs.isNotEmpty()
	
	internal fun reloadDocs() =
		loadDocs(currentLoadAdapterPosition)
	
	internal fun loadDocs(adapterPosition: Int) {
		// After the end, the view still gets a call with an empty list and true, and nothing is
		// fetched.
		if (isNoMoreData) {
			view.showMoreImages(emptyList(), true, adapterPosition)
			return
		}
		currentLoadAdapterPosition = adapterPosition
		// loadMoreUrl!! depends on isNoMoreData being true whenever loadMoreUrl is null, which
		// both the initial values and the check below keep.
		subscriptions.add(
			getGroupDocs.execute(GetDocs.ParamsForLoadMore(loadMoreUrl!!))
				.observeOn(uiScheduler)
				.subscribe({ managedDocs ->
					loadMoreUrl = managedDocs.loadMoreUrl
					if (loadMoreUrl == null) {
						isNoMoreData = true
					}
					// Docs add up across pages, and saveLoadedDocs sends the whole list each time,
					// not only this page.
					docs.addAll(managedDocs.docs)
					saveLoadedDocs()
					val fullscreenDataList = ArrayList<FullscreenData>()
					managedDocs.docs.forEach { doc ->
						if (doc.documentType == DocumentType.FILE) {
							// Only FILE docs with a non-null image are kept, and urlLarge becomes
							// the fullscreen imageUri.
							doc.file!!.image?.let {
								fullscreenDataList.add(
									FullscreenData(
										it.urlLarge!!,
										it.urlSmall,
										doc.file!!.id,
										doc.file!!.name
									)
								)
							}
						}
					}
					// This page had no images but more pages remain, so keep loading
					// otherwise there will be no moreImages pages for ViewPager
					if (fullscreenDataList.isEmpty() && !isNoMoreData) {
						// The retry reuses the same adapterPosition. For example, if pages 1 and 2
						// have no images and page 3 does, the view is called once, with page 3's
						// images.
						loadDocs(adapterPosition)
						return@subscribe
					}
					view.showMoreImages(fullscreenDataList, isNoMoreData, adapterPosition)
				}, this::processError)
		)
	}
	
	/**
	 * Save failures are only logged and never reach the view.
	 */
	private fun saveLoadedDocs() {
		subscriptions.add(
			saveLoadedDocsInFullscreen.execute(SaveLoadedDocsInFullscreen.Params(docs))
				.observeOn(uiScheduler)
				.subscribe({}, { Timber.e(it) })
		)
	}
	
	/**
	 * The loading dialog shown here is dismissed by onLoadFailed, or after file creation ends.
	 */
	internal fun shareImage(context: Context, fullscreenData: FullscreenData) {
		view.showLoadingDialog()
		val target = object : SimpleTarget<Bitmap>() {
			override fun onResourceReady(image: Bitmap, transition: Transition<in Bitmap>?) {
				createFileFromBitmap(context, image)
			}
			override fun onLoadFailed(errorDrawable: Drawable?) {
				view.dismissLoadingDialog()
			}
		}
		ImageLoader.loadWithToken(context, target, fullscreenData.imageUri)
	}
	
	private fun createFileFromBitmap(context: Context, image: Bitmap) {
		// The bitmap is written on the io scheduler. doAfterTerminate dismisses the dialog on both
		// success and error, and a null file skips sharing.
		subscriptions.add(
			Single.fromCallable { BitmapUtils.createFileFromBitmap(context, image) }
				.subscribeOn(rxSchedulers.io)
				.observeOn(uiScheduler)
				.doAfterTerminate { view.dismissLoadingDialog() }
				.subscribe({ file -> file?.let(view::shareImage) }) { Timber.e(it) }
		)
	}
	
	internal fun downloadImage(sourceUrl: String, filename: String) {
		subscriptions.add(
			downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
				.observeOn(uiScheduler)
				.subscribe({}, this::processError)
		)
	}
	
	private fun processError(error: Throwable) {
		Timber.e(error)
		view.showError(error.message)
	}
	
	/**
	 * Nothing runs on start, because loading happens only through loadDocs calls.
	 */
	override fun start() {}
	
	interface View {
		fun showMoreImages(images: List<FullscreenData>, isNoMoreData: Boolean, adapterPosition: Int)
		fun shareImage(file: File)
		fun showLoadingDialog()
		fun dismissLoadingDialog()
		fun showError(message: String?)
	}
	
}
