/*
 * Use case whose execute passes the given docs straight to
 * groupsDataSource.saveLoadedDocsInFullscreen and returns the Completable it gets back.
 */
package ru.brivavia.group

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.files.Doc

class SaveLoadedDocsInFullscreen(
    private val groupsDataSource: GroupsDataSource
) : CompletableUseCase<SaveLoadedDocsInFullscreen.Params>() {
    override fun execute(params: Params): Completable {
        return groupsDataSource.saveLoadedDocsInFullscreen(docs = params.docs)
    }

    class Params(
        val docs: List<Doc>
    )
}
