/*
 * Returns the data source's list of docs loaded for fullscreen viewing; it takes no parameters, so
 * callers pass null.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase
import ru.brivavia.files.Doc

class GetLoadedDocsInFullscreen(private val groupsDataSource: GroupsDataSource) : SingleUseCase<List<Doc>, Void?>() {
    override fun execute(params: Void?): Single<List<Doc>> {
        return groupsDataSource.getLoadedDocsInFullscreen()
    }
}
