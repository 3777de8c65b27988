/*
 * Turns image URIs into Items laid out in rows of a grid with a given number of columns. Each URI
 * is loaded as a bitmap through Glide from a URL with a token added. The loads run on the io
 * scheduler, and concatMapEager keeps the input order. The collected list is then split into rows
 * by aspect ratio. The two list extensions only adapt attachments or URIs to getItems, with 15
 * columns by default.
 */
@file:JvmName("ItemKt")

package ru.brivavia.publications.images.objects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment

fun uriToBitmapAndSize(ctx: Context, uri: Uri): Observable<Pair<Bitmap, Uri>> {
    return Observable.create {
        emitter: ObservableEmitter<Pair<Bitmap, Uri>> ->
        val finished = AtomicBoolean(false)
        val target = Glide.with(ctx)
                .asBitmap()
                .load(ImageLoader.createUrlWithToken(uri.toString()))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    // A failed load completes without emitting, so that URI is simply left out of
                    // the result rather than failing the whole list.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        finished.set(true)
                        emitter.onComplete()
                    }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Emits one pair and then completes, so concatMapEager gets one result per loaded
                        // URI.
                        finished.set(true)
                        emitter.onNext(Pair(resource, uri))
                        emitter.onComplete()
                    }
                })
        // Disposing before Glide finishes clears the pending request. Once a callback has run,
        // clearing is skipped.
        emitter.setCancellable { if (!finished.get()) Glide.with(ctx).clear(target) }
    }
}

fun getItems(ctx: Context, columns: Int, items: List<Uri>): Single<ArrayList<Item>> {
    return Observable.fromIterable(items)
            .subscribeOn(Schedulers.io())
            .concatMapEager { uriToBitmapAndSize(ctx, it) }
            .map {
                // Columns start at the full count, and only items in a closed row are overwritten
                // below. So trailing items whose ratios never pass 2 keep the full width.
                Item(it.second, bitmap = it.first, columns = columns)
            }
            .toList()
            .map {
                // Split images into rows: once the summed aspect ratios exceed 2, the row is closed
                // and its columns are shared proportionally to each image's ratio
                var currentSum = 0f
                val list = arrayListOf<Item>()
                val items = arrayListOf<Item>()
                // Example with 15 columns and ratios 0.8, 0.9, 0.5. The sums 0.8 and 1.7 stay
                // pending, and 2.2 closes the row. The pending items get 15*0.8/2.2 truncated to 5
                // and 15*0.9/2.2 truncated to 6, and the closing item gets 15-11=4.
                it.forEach {
                    it.imageRatio = it.bitmap.width.toFloat() / it.bitmap.height.toFloat()
                    list.add(it)
                    currentSum += it.imageRatio
                    if (currentSum > 2) {
                        var sum = 0
                        items.forEach {
                            it.columns = (columns * it.imageRatio / currentSum).toInt()
                            sum += it.columns
                        }
                        // The item that closes the row takes the remainder, so the row always adds
                        // up to exactly the column count despite truncation.
                        it.columns = (columns - sum)
                        items.clear()
                        currentSum = 0f
                    } else {
                        items.add(it)
                    }
                }
                list
            }.subscribeOn(Schedulers.io())
}

fun List<Attachment>.attachmentToItems(context: Context, columns: Int = 15): Single<ArrayList<Item>> {
    return getItems(context, columns, this.map { Uri.parse(it.url) })
}

fun List<Uri>.listToItems(context: Context, columns: Int = 15): Single<ArrayList<Item>> {
    return getItems(context, columns, this)
}
