/*
 * Pager adapter that shows one zoomable BigImageView per FullscreenData entry. instantiateItem
 * builds the view and has Glide load the entry's URL, passed through
 * ImageLoader.createUrlWithToken, as a bitmap. It then writes that bitmap as a JPEG into the app's
 * files directory under the md5 of the URL and shows that local file URI in the view. Taps are
 * forwarded to ClickListener. The page view itself is the key object, which is why
 * isViewFromObject compares by equality and destroyItem removes the key directly.
 */
package ru.brivavia.fullscreenimage

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.view.BigImageView

import java.io.File
import java.io.FileOutputStream

import ru.brivavia.MainApp
import ru.brivavia.data.network.ImageLoader
import ru.kingdom.R

import timber.log.Timber

class ImageAdapter(val photos: MutableList<FullscreenData>, val clickListener: ClickListener) : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return photos.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Any earlier file with the same md5 name is overwritten, so reopening the same URL reuses one
     * file. The file URI is returned whether or not the write succeeded, because exceptions are
     * only printed.
     */
    private fun saveImage(finalBitmap: Bitmap, fileId: String): Uri {
        val root = MainApp.instance.filesDir
        val fname = "$fileId.jpg"
        val file = File(root, fname)
        try {
            FileOutputStream(file).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Uri.fromFile(file)
    }

    override fun instantiateItem(viewGroup: ViewGroup, position: Int): Any {
        val bigImageView = BigImageView(viewGroup.context)
        bigImageView.isClickable = true
        bigImageView.setOnClickListener { clickListener.onPhotoClick() }

        val photo = photos[position]
        Timber.i("Photo url: ${photo.imageUri}")
        val options = RequestOptions()
                .placeholder(R.drawable.ic_attach_file)
                .transform()
                .dontAnimate()
        Glide.with(viewGroup.context)
                .asBitmap()
                .load(ImageLoader.createUrlWithToken(photo.imageUri))
                .apply(options)
                .error(R.drawable.ic_attach_file)
                .into(object : CustomTarget<Bitmap>() {
                    // When Glide clears the target, the placeholder drawable it passes is shown as
                    // the view's failure image.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        bigImageView.setFailureImage(placeholder)
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Cache the bitmap locally under a name derived from its URL
                        val uri = saveImage(resource, photo.imageUri.md5)
                        Timber.i("Here is file uri: $uri")
                        // BigImageView is given the local file URI written just above, not the
                        // network URL.
                        bigImageView.showImage(uri)
                    }
                })
        bigImageView.setProgressIndicator(ProgressPieIndicator())
        try {
            // If adding the view fails, the error is only logged and the view is still returned as
            // the page key.
            viewGroup.addView(bigImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } catch (e: Exception) {
            Timber.e(e)
        }
        return bigImageView
    }

    interface ClickListener {
        fun onPhotoClick()
    }
}
