/*
 * Describes one image for the full-screen viewer and carries it across intents as a Parcelable.
 */
package ru.brivavia.fullscreenimage

import android.os.Parcel
import android.os.Parcelable

data class FullscreenData(
    /** uri of image from which need open the fullscreen */
    val imageUri: String,
    /** uri of image thumbnail */
    val thumbnail: String? = null,
    /** id of file */
    val fileId: String? = null,
    val fileName: String? = null
) : Parcelable {

    /**
     * Fields are read in the same order that writeToParcel writes them, and changing one side
     * alone mixes up the values. A null imageUri fails on !!.
     */
    private constructor(from: Parcel) : this(
            from.readString()!!, from.readString(), from.readString(), from.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(imageUri)
            writeString(thumbnail)
            writeString(fileId)
            writeString(fileName)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FullscreenData> = object : Parcelable.Creator<FullscreenData> {
            override fun createFromParcel(source: Parcel): FullscreenData = FullscreenData(source)

            override fun newArray(size: Int): Array<FullscreenData?> = arrayOfNulls(size)
        }
    }
}
