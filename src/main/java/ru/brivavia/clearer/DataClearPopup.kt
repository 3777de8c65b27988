/*
 * Shows a themed confirmation dialog on the given context. Confirming asks the system
 * ActivityManager to wipe all of the app's user data, but only on KitKat or newer; on older API
 * levels the button does nothing.
 */
package ru.brivavia.clearer

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import androidx.appcompat.app.AlertDialog

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import ru.brivavia.MainApp
import ru.kingdom.R

class DataClearPopup(val context: Context) {

    public fun show() {
        // Subscribing on the main thread keeps dialog creation on the UI thread.
        Completable.fromCallable {
            AlertDialog.Builder(context, R.style.AppTheme)
                    .setMessage(R.string.clear_data_clear_text)
                    .setPositiveButton(R.string.clear_data_clear_button){_, _ ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            (MainApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE)
                                    as ActivityManager).clearApplicationUserData()
                    }
                    .show()
        }
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }
}
