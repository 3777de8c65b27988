/*
 * Describes a file attachment. It is either built from a local path, which sets type, name and
 * sometimes an image preview, or filled field by field from known values. The type checks compare
 * the lowercased extension against the companion's lists. toString serializes the object with
 * Gson.
 */
package ru.brivavia.publications

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Attachment {
    var id = ""
    var name = ""
    var type = ""
    var url: String?=null
    var image: Post.Image? = null
    var size: Long = 0
    var isVideoFromFile = false
    @SerializedName("video_preview")
    var videoPreview: Post.Image? = null
    @SerializedName("provider_type")
    var providerType: String?=null
    @SerializedName("auth_token")
    var authToken: String? = null
    /**
     * Gson skips transient fields, so the chosen file never appears in toString output.
     */
    @Transient
    var chosenFile: Any?=null

    /**
     * Example: "/sdcard/pic.JPG" gives type "JPG" and name "pic.JPG". The lowercased "jpg" matches
     * IMAGE, so the path is used as both image URLs.
     */
    constructor(filePath: String) {
        type = getExtension(filePath)
        url = filePath
        name = getFullFileName(filePath)
        if (isImageExtension(type)) {
            image = Post.Image(url, url, null, null)
        }
    }

    constructor(id: String, name: String, type: String, url: String?, size: Long, image: Post.Image?,
                videoPreview: Post.Image?, providerType: String?, authToken: String?) {
        this.id = id
        this.name = name
        this.type = type
        this.url = url
        this.size = size
        this.image = image
        this.videoPreview = videoPreview
        this.providerType = providerType
        this.authToken = authToken
    }



    private fun getExtension(filePath: String): String {
        val extensionPosition = filePath.lastIndexOf('.')
        // Requiring a position above 0 makes a path with no dot, or only a leading dot, yield an
        // empty type.
        return if (extensionPosition > 0) filePath.substring(extensionPosition + 1) else ""
    }

    private fun getFullFileName(filePath: String): String{
        val startFileName = filePath.lastIndexOf('/')
        // A path with no slash, or with its only slash at index 0, yields an empty name.
        return if (startFileName > 0) filePath.substring(startFileName + 1) else ""
    }

    /**
     * Depends on whether image was set, not on the extension, so the full constructor marks an
     * image only when one is passed in.
     */
    fun isImage(): Boolean {
        return image != null
    }

    private fun isImageExtension(type: String): Boolean {
        return IMAGE.contains(type.toLowerCase())
    }

    fun isVideoOrAudio(): Boolean {
        // "3gp" appears in both VIDEO and MUSIC, so it counts as video here and in isVideo.
        return MUSIC.contains(type.toLowerCase()) || VIDEO.contains(type.toLowerCase())
    }

    fun isVideo(): Boolean {
        return VIDEO.contains(type.toLowerCase())
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        val IMAGE = listOf(
            "png", "jpg", "jpeg", "bmp"
        )

        val VIDEO = listOf("mp4", "mov", "m4v", "avi", "asf", "dv", "flv", "avm2", "f4v", "wmv", "3gp", "mkv", "3g2", "m2v", "mpg", "mpeg")

        val TABLES = listOf("xlsx", "xlsm", "xlsb", "xltx", "xltm", "xls", "xlt", "xml", "xlam", "xla", "xlw", "xlr", "prn", "csv", "dif", "slk")
        val WORD = listOf("doc", "docm", "docx", "dot", "dotm")

        val PDF = listOf("pdf")

        val ARCHIVES = listOf("7z", "iso", "jar", "bz2", "uue", "ace", "gz", "tar", "lzh", "arj")

        val MUSIC = listOf("3gp", "aa", "aac", "aax", "act", "aiff", "alac" , "amr", "ape", "au", "awb", "dss", "dvf", "flac", "gsm", "iklax", "ivs", "m4a", "m4b", "m4p", "mmf", "mp3", "mpc", "msv", "nmf", "ogg", "oga", "mogg", "opus", "ra", "rm",  "rf64", "sln", "tta", "voc", "vox", "wav", "wma", "wv", "webm", "8svx", "cda")


    }
}
