/*
 * Extends StateView with empty, error, load and search screens, each switch sending its key to the
 * shared crossfade animator.
 */
package ru.brivavia.base.states

import android.widget.TextView

interface LoadState : StateView {
    var tvErrorMessage: TextView

    fun switchToEmpty(animate: Boolean = true) {
        viewCrossFadeAnimator.switchTo("empty", animate)
    }

    fun switchToError(animate: Boolean = true) {
        viewCrossFadeAnimator.switchTo("error", animate)
    }

    fun switchToLoad(animate: Boolean = true) {
        viewCrossFadeAnimator.switchTo("load", animate)
    }

    fun switchToSearch(animate: Boolean = true) {
        viewCrossFadeAnimator.switchTo("search", animate)
    }

    /**
     * Called by the default error view's retry button.
     */
    fun reloadAction()
}
