/*
 * Contract for getting local files, either from a system picker or from URI strings.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

interface FileDataSource {
    fun pickFileFromSystem(isMultiplePhotoSelection: Boolean): Single<List<File>>
    fun pickFileFromUri(list: List<String>):Single<List<File>>
}
