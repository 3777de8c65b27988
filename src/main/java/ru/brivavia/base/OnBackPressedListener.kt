package ru.brivavia.base

/**
 * Set on BaseActivity to take the back press instead of the activity.
 */
interface OnBackPressedListener {
    fun onBackPressed()
}
