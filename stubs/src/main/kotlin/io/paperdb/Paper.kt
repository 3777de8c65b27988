// Stand-in for the Paper key-value store, which no registry serves: each book is a folder under
// context.filesDir/io.paperdb, each key a file holding the value as JSON (Gson).
package io.paperdb

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

object Paper {

    private var root: File? = null

    @JvmStatic
    fun init(context: Context) {
        root = File(context.filesDir, "io.paperdb")
    }

    @JvmStatic
    fun book(name: String): Book {
        val dir = root ?: throw IllegalStateException("Paper.init(context) was not called")
        return Book(File(dir, Book.encode(name)))
    }
}

/**
 * One named store. read infers the stored type from the call site, as Gson needs the full type.
 */
class Book internal constructor(val dir: File) {

    @PublishedApi
    internal val gson = Gson()

    val allKeys: List<String>
        get() = dir.list()?.filter { it.endsWith(SUFFIX) }
            ?.map { decode(it.removeSuffix(SUFFIX)) }
            ?: emptyList()

    /**
     * key is nullable as the Java library's platform-typed key is; a null key is refused.
     */
    fun <T> write(key: String?, value: T): Book {
        requireNotNull(key) { "Paper can't write a null key" }
        synchronized(this) {
            dir.mkdirs()
            val tmp = File(dir, encode(key) + ".tmp")
            tmp.writeText(gson.toJson(value), Charsets.UTF_8)
            if (!tmp.renameTo(file(key))) throw IllegalStateException("Cannot write $key in $dir")
        }
        return this
    }

    /**
     * The value stored under key, or null when there is none.
     */
    inline fun <reified T> read(key: String): T {
        val file = file(key)
        if (!file.exists()) return absent()
        return gson.fromJson(file.readText(Charsets.UTF_8), object : TypeToken<T>() {}.type)
    }

    fun delete(key: String) {
        file(key).delete()
    }

    fun destroy() {
        dir.deleteRecursively()
    }

    @PublishedApi
    internal fun file(key: String) = File(dir, encode(key) + SUFFIX)

    @PublishedApi
    @Suppress("UNCHECKED_CAST")
    internal fun <T> absent(): T = null as T

    companion object {
        private const val SUFFIX = ".json"

        internal fun encode(name: String): String = URLEncoder.encode(name, "UTF-8")
        internal fun decode(name: String): String = URLDecoder.decode(name, "UTF-8")
    }
}
