package ru.brivavia.main

/**
 * Implemented by the activity that holds the messenger tab, so its fragments can switch to it.
 */
interface MessengerTabHolder {
    fun gotoMessengerTab(smoothScroll: Boolean)
}
