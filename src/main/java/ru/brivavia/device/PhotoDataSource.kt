/*
 * Contract for photo access: gallery picking, camera capture, turning URI strings into files, and
 * listing gallery entries.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

interface PhotoDataSource {
    fun pickPhotosFromGallery(isMultiplePhotoSelection: Boolean): Single<List<File>>
    fun makePhotoByCamera(): Single<File>
    fun handlePhotoUri(array:List<String>): Single<List<File>>
    fun loadPhotoFromGallery(): Single<List<String>>
}
