/*
 * Holds the display fields of one user and makes them Parcelable so they can pass between Android
 * components. writeToParcel and the Parcel constructor must use the same field order: id, name,
 * avatarUrl, mainAlias.
 */
package ru.brivavia.publications.publication.user

import android.os.Parcel
import android.os.Parcelable

class UserViewModel(val id: Long,
                    val name: String?,
                    val avatarUrl: String?,
                    val mainAlias: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeString(avatarUrl)
        writeString(mainAlias)
    }

    override fun describeContents() = 0

    constructor(source: Parcel) : this(
            source.readLong(),
            source.readString(),
            source.readString(),
            source.readString())

    companion object {
        // JvmField exposes CREATOR as a static field, which Android looks up by that name when
        // unparceling.
        @JvmField
        val CREATOR: Parcelable.Creator<UserViewModel> = object : Parcelable.Creator<UserViewModel> {
            override fun createFromParcel(source: Parcel): UserViewModel = UserViewModel(source)
            override fun newArray(size: Int): Array<UserViewModel?> = arrayOfNulls(size)
        }
    }
}
