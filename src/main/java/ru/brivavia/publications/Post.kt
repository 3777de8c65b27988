package ru.brivavia.publications

import com.google.gson.Gson

/**
 * toPollData reverses toJSON. A new Gson is built on every call.
 */
fun Post.PollData.toJSON(): String = Gson().toJson(this)
fun String.toPollData(): Post.PollData = Gson().fromJson(this, Post.PollData::class.java)
