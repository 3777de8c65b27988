// Stand-in for xLog's FilePrinter (xLog is not served by any registry): appends each flattened
// line to a file in a folder, named, backed up and cleaned as the strategies say.
package com.elvishew.xlog.printer.file

import com.elvishew.xlog.flattener.DefaultFlattener
import com.elvishew.xlog.flattener.Flattener
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.backup.BackupStrategy
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy
import com.elvishew.xlog.printer.file.clean.CleanStrategy
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.elvishew.xlog.printer.file.naming.FileNameGenerator

import java.io.File

/**
 * Writes each line on the caller's thread, whereas xLog's FilePrinter queues lines for a
 * background worker.
 */
class FilePrinter private constructor(
    private val folder: File,
    private val fileNameGenerator: FileNameGenerator,
    private val backupStrategy: BackupStrategy,
    private val cleanStrategy: CleanStrategy,
    private val flattener: Flattener
) : Printer {

    private var cleaned = false

    @Synchronized
    override fun println(logLevel: Int, tag: String, msg: String) {
        val now = System.currentTimeMillis()
        folder.mkdirs()
        if (!cleaned) {
            // Old files go once, when the first line of this run is written.
            cleaned = true
            folder.listFiles()?.filter { it.isFile && cleanStrategy.shouldClean(it) }?.forEach { it.delete() }
        }
        val file = File(folder, fileNameGenerator.generateFileName(logLevel, now))
        if (file.exists() && backupStrategy.shouldBackup(file)) {
            file.renameTo(File(folder, file.name + ".bak"))
        }
        file.appendText(flattener.flatten(now, logLevel, tag, msg).toString() + "\n", Charsets.UTF_8)
    }

    class Builder(private val folderPath: String) {
        /**
         * xLog's own defaults are one file named "log", backed up past 1 MB and never cleaned.
         * Here it is one file per date, no backup, and a clean age that no file reaches.
         */
        private var fileNameGenerator: FileNameGenerator = DateFileNameGenerator()
        private var backupStrategy: BackupStrategy = NeverBackupStrategy()
        private var cleanStrategy: CleanStrategy = FileLastModifiedCleanStrategy(Long.MAX_VALUE)
        private var flattener: Flattener = DefaultFlattener()

        fun fileNameGenerator(generator: FileNameGenerator) = apply { fileNameGenerator = generator }
        fun backupStrategy(strategy: BackupStrategy) = apply { backupStrategy = strategy }
        fun cleanStrategy(strategy: CleanStrategy) = apply { cleanStrategy = strategy }
        fun flattener(flattener: Flattener) = apply { this.flattener = flattener }

        fun build() = FilePrinter(File(folderPath), fileNameGenerator, backupStrategy, cleanStrategy, flattener)
    }
}
