/*
 * Dumps the current logcat buffer into a fresh file in the app's Logs folder, replacing earlier
 * dumps, and keeps a shared writer open so later messages can be appended. The companion holds
 * that writer and a list of the 10 most recent entries. createLog must run first, since
 * writeMessage and addToList use the lateinit writer and throw until it is assigned.
 */
package ru.brivavia.utils

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.Date
import ru.brivavia.MainApp
import timber.log.Timber

class DeviceLogsManager {

    fun createLog() {
        try {
            val logFolderName = "Logs"
            val writableLogFolder = File(MainApp.instance.filesDir, logFolderName).apply {
                mkdirs()
                removePreviousLogs(this)
            }
            val output = File(writableLogFolder, "logcat__" + Date() + ".txt").apply {
                createNewFile()
            }
            Log.i("Logging to file", output.absolutePath)
            val process = Runtime.getRuntime().exec("logcat -d")
            val bufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )

            // Closes the writer of any previous dump before the shared field points at the new
            // file.
            closeFileWriter()
            fileWriter = BufferedWriter(FileWriter(output))
            var line: String? = bufferedReader.readLine()
            while (line != null) {
                // Lines matching a recent entry are not sent to Timber again, but every line is
                // still written to the file.
                if (!isMessageInList(line)) {
                    Timber.i(line)
                }
                writeMessage(line)
                line = bufferedReader.readLine()
            }
            // Flushed but left open, so later messages keep landing in this file.
            fileWriter.flush()
            bufferedReader.close()
            process.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removePreviousLogs(logFolder: File) {
        logFolder.list().forEach {
            File(logFolder, it).delete()
        }
    }

    companion object {
        const val timberPrefix = "Timber logged: "
        lateinit var fileWriter: BufferedWriter
        private var lastEntriesList = arrayListOf<String>()

        // Keeps only the 10 most recent entries
        private fun shiftArray() {
            lastEntriesList = ArrayList(lastEntriesList.takeLast(10))
        }

        fun isMessageInList(line: String): Boolean {
            return lastEntriesList.contains(line)
        }

        fun addToList(message: String) {
            lastEntriesList.add(message)
            shiftArray()
            writeMessage("$message")
        }

        fun writeMessage(line: String) {
            fileWriter.write("$line\n")
        }

        private fun closeFileWriter() {
            if (::fileWriter.isInitialized) fileWriter.close()
        }
    }
}
