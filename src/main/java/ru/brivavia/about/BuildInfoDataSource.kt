/*
 * Supplies the build date as a Single of milliseconds.
 */
package ru.brivavia.about

import io.reactivex.Single

interface BuildInfoDataSource {

    val buildDate: Single<Long>

}
