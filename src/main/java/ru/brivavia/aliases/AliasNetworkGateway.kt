/*
 * Resolves names to group ids, dude ids or FileAlias values as Singles.
 */
package ru.brivavia.aliases

import io.reactivex.Single

interface AliasNetworkGateway {

    fun getGroupAlias(name: String): Single<Long>

    fun getDudeAlias(name: String): Single<Long>

    fun getFileAlias(name: String): Single<FileAlias>

}
