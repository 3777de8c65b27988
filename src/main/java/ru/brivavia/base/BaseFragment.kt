/*
 * Fragment counterpart of the activity's deferred-action queue, where Runnables passed to
 * runAction wait from onSaveInstanceState until onResume and are then run in order.
 */
package ru.brivavia.base

import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    private var isCommitsAllowed = false
    private val actions = ArrayList<Runnable>()

    /**
     * Throws if the fragment is detached or hosted by an activity that is not a BaseActivity.
     */
    val BaseFragment.act: BaseActivity get() = activity as BaseActivity

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isCommitsAllowed = false
    }

    override fun onResume() {
        super.onResume()
        isCommitsAllowed = true
        for (runnable in actions) {
            runnable.run()
        }
        actions.clear()
    }

    fun runAction(action: Runnable) {
        if (isCommitsAllowed) {
            action.run()
        } else {
            actions.add(action)
        }
    }

}
