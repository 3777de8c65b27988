package ru.brivavia.clearer

import android.app.ActivityManager
import android.content.Context

import ru.brivavia.MainApp
import ru.brivavia.base.BasePresenter

/**
 * Offers to wipe the app's data once the server has declared the token obsolete.
 */
class DataClearPresenter(private val view: View) : BasePresenter {

    override fun start() {
        view.showPopup()
    }

    override fun stop() {}

    /**
     * Wipes every file, database and preference of the app; the system then ends the process.
     */
    fun clear() {
        (MainApp.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .clearApplicationUserData()
    }

    interface View {
        fun showPopup()
    }
}
