package ru.brivavia.messenger.message

/**
 * Local paths of the files to upload, by kind: videos have an upload endpoint of their own.
 */
class MessageFiles(
    val images: List<String>,
    val videos: List<String>,
    val documents: List<String>
)
