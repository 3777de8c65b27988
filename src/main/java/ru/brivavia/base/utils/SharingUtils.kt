package ru.brivavia.base.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import ru.kingdom.R

object SharingUtils {

    /**
     * Offers the image at imageUri, and the text when there is any, to the apps that take a shared
     * image. The receiving app may read the content URI only through the granted permission.
     */
    fun sharingTextAndImage(activity: Activity, text: String, imageUri: Uri) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            if (text.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sharing_chooser_title)))
    }
}
