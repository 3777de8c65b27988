/*
 * Returns the resource id of one of four gradient backgrounds, picked uniformly at random on each
 * call.
 */
package ru.brivavia.utils

import ru.kingdom.R

object RandomGradient {

    private val AVAILABLE_GRADIENTS = arrayListOf(R.drawable.background_gradient_blue,
            R.drawable.background_gradient_orange,
            R.drawable.background_gradient_rose,
            R.drawable.background_gradient_violet)

    fun get(): Int {
        return AVAILABLE_GRADIENTS[(0 until AVAILABLE_GRADIENTS.size).random()]
    }

}
