package ru.brivavia.data.network

import android.content.Context
import android.net.Uri

import com.bumptech.glide.request.target.Target
import com.github.piasy.biv.loader.glide.GlideImageLoader

import java.io.File

import okhttp3.OkHttpClient

/**
 * BigImageViewer's loader on Glide, whose downloads go through the given OkHttp client (with its
 * progress reporting) and carry the auth token marker, like ImageLoader's loads; other addresses
 * (a file saved or picked on the device) load as the Uri they are.
 */
class BigImageViewGlideLoader private constructor(context: Context, okHttpClient: OkHttpClient?) :
        GlideImageLoader(context, okHttpClient) {

    override fun downloadImageInto(uri: Uri, target: Target<File>) {
        mRequestManager
                .downloadOnly()
                .load(if (uri.scheme == "http" || uri.scheme == "https") ImageLoader.createUrlWithToken(uri.toString()) else uri)
                .into(target)
    }

    companion object {
        fun with(context: Context, okHttpClient: OkHttpClient? = null) = BigImageViewGlideLoader(context, okHttpClient)
    }
}
