/*
 * Holds one loaded image with its aspect ratio, bitmap and the number of grid columns it spans.
 */
package ru.brivavia.publications.images.objects

import android.graphics.Bitmap
import android.net.Uri

data class Item(val uri: Uri, var imageRatio: Float = 0f, var columns: Int = 0, var bitmap: Bitmap)
