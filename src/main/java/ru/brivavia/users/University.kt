package ru.brivavia.users

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Date

data class University(
    val title: String?,
    val description: String?,
    @SerializedName("date_completion")
    val dateCompletion: Date?
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
