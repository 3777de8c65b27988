package ru.brivavia.data.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * Загрузка изображений через Glide. Запросы идут через OkHttp-клиент RestApi (MainApp
 * регистрирует его в Glide), поэтому к ним применяются те же интерсепторы
 */
object ImageLoader {

    /**
     * The url with the same marker header the services carry, so that RequestTokenInterceptor
     * gives the request the token. Glide keys its caches on the url alone, so a marked and a
     * plain load of one address share the cached image.
     */
    fun createUrlWithToken(url: String): GlideUrl = GlideUrl(url, LazyHeaders.Builder()
            .addHeader(RequestTokenInterceptor.NEED_TOKEN_HEADER, RequestTokenInterceptor.VALUE)
            .build())

    /**
     * A null or blank address is handed to Glide as null, which shows the fallback instead of
     * failing.
     */
    private fun tokenModel(url: String?): GlideUrl? = url?.takeIf { it.isNotBlank() }?.let { createUrlWithToken(it) }

    /**
     * Round image. The placeholder shows while loading; the fallback, or else the placeholder,
     * shows when there is no address or the load fails.
     */
    fun loadAsCircular(imageView: ImageView, url: String?, @DrawableRes placeholder: Int? = null, fallback: Drawable? = null) {
        var options = RequestOptions.circleCropTransform()
        if (placeholder != null) {
            options = options.placeholder(placeholder)
        }
        options = when {
            fallback != null -> options.fallback(fallback).error(fallback)
            placeholder != null -> options.fallback(placeholder).error(placeholder)
            else -> options
        }
        Glide.with(imageView)
                .load(url)
                .apply(options)
                .into(imageView)
    }

    fun load(imageView: ImageView, url: String?, placeholder: Drawable? = null) {
        Glide.with(imageView)
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView)
    }

    fun loadWithToken(imageView: ImageView, url: String?, @DrawableRes placeholder: Int) {
        Glide.with(imageView)
                .load(tokenModel(url))
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView)
    }

    /**
     * Loads the whole bitmap into the target, e.g. to save or share it.
     */
    fun loadWithToken(context: Context, target: Target<Bitmap>, url: String?) {
        loadWithTokenAndInt(context, target, url, null)
    }

    /**
     * Same as loadWithToken into a target, with a drawable resource for the target's placeholder
     * and error callbacks.
     */
    fun loadWithTokenAndInt(context: Context, target: Target<Bitmap>, url: String?, @DrawableRes placeholder: Int?) {
        var request = Glide.with(context)
                .asBitmap()
                .load(tokenModel(url))
        if (placeholder != null) {
            request = request.placeholder(placeholder).error(placeholder)
        }
        request.into(target)
    }

    /**
     * The thumbnail (a smaller size of the same image) shows until the full image arrives.
     */
    fun loadWithTokenAndThumbnail(imageView: ImageView, url: String?, placeholder: Drawable?, thumbnail: String?) {
        val glide = Glide.with(imageView)
        var request = glide
                .load(tokenModel(url))
                .placeholder(placeholder)
                .error(placeholder)
        if (!thumbnail.isNullOrBlank()) {
            request = request.thumbnail(glide.load(tokenModel(thumbnail)))
        }
        request.into(imageView)
    }

    /**
     * Image over a drawable placeholder (e.g. a gradient). If given, the back view gets a
     * blurred copy of the same image to fill the space around it.
     */
    fun loadDrawable(imageView: ImageView, url: String?, @DrawableRes placeholder: Int,
                     @DrawableRes error: Int? = null, blurredBack: ImageView? = null) {
        Glide.with(imageView)
                .load(tokenModel(url))
                .placeholder(placeholder)
                .error(error ?: placeholder)
                .into(imageView)
        blurredBack?.let {
            Glide.with(it)
                    .load(tokenModel(url))
                    .transform(BlurTransformation(it.context))
                    .placeholder(placeholder)
                    .error(error ?: placeholder)
                    .into(it)
        }
    }

    /**
     * Puts the images into Glide's caches ahead of display. Null addresses are skipped.
     */
    fun prefetch(context: Context, urls: List<String?>) {
        val glide = Glide.with(context)
        for (url in urls) {
            if (!url.isNullOrBlank()) {
                glide.load(url).preload()
            }
        }
    }
}
