// Stand-in for Firebase's instance id, which needs Google's servers: the token is made on the
// device (a random UUID) and kept in the app's preferences until deleteInstanceId.
package com.google.firebase.iid

import android.app.ActivityThread
import android.content.Context

import com.google.android.gms.tasks.Task

import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor(private val context: Context) {

    companion object {
        private const val PREFS = "com.google.firebase.iid"
        private const val KEY_TOKEN = "token"

        @JvmStatic
        fun getInstance() = FirebaseInstanceId(
            ActivityThread.currentApplication() ?: throw IllegalStateException("No application is running")
        )
    }

    private val prefs get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val instanceId: Task<InstanceIdResult>
        get() = try {
            Task.success(InstanceIdResult(context.packageName, token()))
        } catch (e: Exception) {
            Task.failure(e)
        }

    /** Forgets the token; the next instanceId makes a new one. */
    fun deleteInstanceId() {
        prefs.edit().remove(KEY_TOKEN).commit()
    }

    @Synchronized
    private fun token(): String = prefs.getString(KEY_TOKEN, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).commit() }
}
