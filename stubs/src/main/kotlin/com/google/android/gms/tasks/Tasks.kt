// Stand-in for the Play services Tasks helper (push messaging can't be had: it needs Google's
// servers). Each stand-in task is done when it is handed out, so await returns at once.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T {
        task.exception?.let { throw ExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        return task.result as T
    }
}
