package ru.brivavia.utils.helpers

import android.content.Context
import androidx.core.content.ContextCompat
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.users.User
import ru.kingdom.R

/**
 * Picks the background colour of a user's initials avatar. The colour follows from the user id,
 * so a user keeps the same colour in every list and across restarts.
 */
class ColorGenerator(context: Context) {

    private val colors: IntArray = PALETTE.map { ContextCompat.getColor(context, it) }.toIntArray()

    fun from(user: User): Int = fromId(user.id)

    fun from(user: UserViewModel): Int = fromId(user.id)

    private fun fromId(id: Long): Int = colors[Math.floorMod(id, colors.size.toLong()).toInt()]

    companion object {
        private val PALETTE = listOf(
                R.color.avatar_red,
                R.color.avatar_pink,
                R.color.avatar_purple,
                R.color.avatar_indigo,
                R.color.avatar_blue,
                R.color.avatar_teal,
                R.color.avatar_green,
                R.color.avatar_orange
        )
    }
}
