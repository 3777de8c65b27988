/*
 * Holds one user's id, name, avatar and photolayer URLs and a mutable follow flag, and lets
 * Android parcel it. CREATOR rebuilds it through the Parcel constructor.
 */
package ru.brivavia.group.modify.addparticipant

import android.os.Parcel
import android.os.Parcelable

data class UserViewModel(
    val id: Long,
    val name: String,
    val avatarUrl: String?,
    val photolayerUrl: String?,
    var isFollowedByCurrentUser: Boolean = false
) : Parcelable {
    /**
     * Reads must follow writeToParcel's field order exactly. The name is asserted non-null, and
     * any int other than 1 reads as not followed.
     */
    constructor(source: Parcel) : this(
        source.readLong(),
        source.readString()!!,
        source.readString(),
        source.readString(),
        1 == source.readInt()
        )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(name)
        writeString(avatarUrl)
        writeString(photolayerUrl)
        writeInt((if (isFollowedByCurrentUser) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserViewModel> = object : Parcelable.Creator<UserViewModel> {
            override fun createFromParcel(source: Parcel): UserViewModel = UserViewModel(source)
            override fun newArray(size: Int): Array<UserViewModel?> = arrayOfNulls(size)
        }
    }



}
