// Stand-in for xLog's clean strategies (xLog is not served by any registry).
package com.elvishew.xlog.printer.file.clean

import java.io.File

interface CleanStrategy {
    fun shouldClean(file: File): Boolean
}

/**
 * A log file whose last change is more than maxTimeMillis ago is deleted.
 */
class FileLastModifiedCleanStrategy(private val maxTimeMillis: Long) : CleanStrategy {

    override fun shouldClean(file: File): Boolean {
        val age = System.currentTimeMillis() - file.lastModified()
        return age > maxTimeMillis
    }
}
