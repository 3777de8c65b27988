/*
 * Base activity that applies the app theme after each create, installs the layout's toolbar as the
 * action bar, and lets a listener take over back presses. It also queues Runnables passed to
 * runAction while the activity is between onSaveInstanceState and onPostResume. Those queued
 * Runnables are replayed in insertion order once onPostResume runs.
 */
package ru.brivavia.base

import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.utils.ThemeManager
import ru.kingdom.R
import timber.log.Timber

open class BaseActivity : AppCompatActivity() {

    /**
     * Set on each setContentView(Int). It is null when the layout has no view with R.id.toolbar or
     * that view is not a Toolbar, because of the as? cast.
     */
    var toolbar: Toolbar? = null
        protected set

    /**
     * Starts false, so actions submitted before the first onPostResume are queued rather than run.
     */
    private var isCommitsAllowed = false
    private val actions = ArrayList<Runnable>()

    var onBackPressedListener: OnBackPressedListener? = null
    /**
     * Reads the attribute's data from the activity theme on first access only, so later theme
     * changes do not alter the cached value.
     */
    internal val primaryToolbarColor by lazy {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.primaryToolbarColor, typedValue, true)
        typedValue.data
    }
    internal val collapsedToolbarColor by lazy {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.collapsedToolbarColor, typedValue, true)
        typedValue.data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Setting theme")
        ThemeManager.setTheme(this)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        Timber.i("Setting theme")
        ThemeManager.setTheme(this)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        toolbar = findViewById<View>(R.id.toolbar) as? Toolbar
        bindToolbar()
    }

    /**
     * A registered listener replaces the default back handling entirely; it can call
     * makeBackPressed to get the default behaviour.
     */
    override fun onBackPressed() {
        if (onBackPressedListener != null) {
            onBackPressedListener!!.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Goes straight to the framework back handling, skipping onBackPressedListener.
     */
    fun makeBackPressed() {
        super.onBackPressed()
    }

    /**
     * Clears the listener before destruction so this activity no longer references it.
     */
    override fun onDestroy() {
        onBackPressedListener = null
        super.onDestroy()
    }

    private fun bindToolbar() {
        val toolbar = toolbar ?: return

        setSupportActionBar(toolbar)

        // Non-null here because setSupportActionBar was just given a toolbar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayUseLogoEnabled(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow hides the keyboard and then goes through onBackPressed, so a registered
            // listener also handles it.
            android.R.id.home -> {
                DisplayUtils.hideSoftKeyboard(this)
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After state is saved, runAction queues instead of running until the next onPostResume.
        isCommitsAllowed = false
    }

    override fun onPostResume() {
        super.onPostResume()
        isCommitsAllowed = true
        // Replays deferred actions in the order they were submitted, then empties the queue.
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
