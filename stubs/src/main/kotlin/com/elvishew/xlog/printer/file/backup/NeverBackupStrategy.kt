// Stand-in for xLog's backup strategies (xLog is not served by any registry).
package com.elvishew.xlog.printer.file.backup

import java.io.File

interface BackupStrategy {
    /** True when the file should be moved aside before the next line is written. */
    fun shouldBackup(file: File): Boolean
}

class NeverBackupStrategy : BackupStrategy {
    override fun shouldBackup(file: File) = false
}
