/*
 * Switches a main view among named states through one crossfade animator; initCrossFadeAnimator
 * builds that animator from mainView, and every switch goes through it.
 */
package ru.brivavia.base.states

import android.view.View

interface StateView {
    val mainView: View
    var viewCrossFadeAnimator: ViewCrossFadeAnimator

    fun initCrossFadeAnimator() {
        viewCrossFadeAnimator = ViewCrossFadeAnimator(mainView)
    }

    fun switchToMain(animate: Boolean = true) {
        switchTo("main", animate)
    }

    fun switchTo(state: String, animate: Boolean = true) {
        viewCrossFadeAnimator.switchTo(state, animate)
    }
}
