/*
 * A ViewPager adapter that shows each FullscreenData as a zoomable BigImageView and sends every
 * page click to the ClickListener. While needShowProgress is true, one extra page with no image
 * follows the photos. addAll appends photos, sets that flag and refreshes the pager.
 */
package ru.brivavia.fullscreenimage.docs

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView
import ru.brivavia.fullscreenimage.FullscreenData
import timber.log.Timber

class FullscreenDocsAdapter(
	val photos: MutableList<FullscreenData>,
	private val clickListener: FullscreenDocsAdapter.ClickListener
) : PagerAdapter() {

	/**
	 * Starts true and changes only through addAll, so the extra trailing page exists until a
	 * caller passes false.
	 */
	private var needShowProgress = true

	fun addAll(photos: List<FullscreenData>?, needShowProgress: Boolean) {
		// A null list leaves both the photos and the flag unchanged and triggers no refresh.
		if (photos == null) return

		this.photos.addAll(photos)
		this.needShowProgress = needShowProgress
		notifyDataSetChanged()
	}

	val imagesCount: Int
		get() = photos.size

	/**
	 * For example, 3 photos with the flag set give 4 pages, and position 3 is the blank trailing
	 * page.
	 */
	override fun getCount(): Int =
		if (needShowProgress) imagesCount + 1 else imagesCount

	override fun isViewFromObject(view: View, `object`: Any): Boolean =
		view == `object`

	override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) =
		container.removeView(`object` as View)

	override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any = with(BigImageView(viewGroup.context)) {
		isClickable = true
		setOnClickListener {
			clickListener.onPhotoClick()
		}
		// The position equal to imagesCount is the trailing page, which gets neither an image nor
		// a progress indicator.
		if (position < imagesCount) {
			showImage(Uri.parse(photos[position].imageUri))
			setProgressIndicator(ProgressPieIndicator())
		}
		try {
			viewGroup.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		} catch (e: Exception) {
			Timber.e(e)
		}
		this
	}

	/**
	 * Returning POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so a
	 * blank trailing page becomes a real image once photos grow.
	 */
	override fun getItemPosition(`object`: Any): Int =
		POSITION_NONE

	interface ClickListener {
		fun onPhotoClick()
	}
	
}
