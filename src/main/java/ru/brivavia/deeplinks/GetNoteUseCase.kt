/*
 * Reads a note id as a Long via DeeplinkDataSource.getNote, which is passed straight to the view.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class GetNoteUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<Long, GetNoteUseCase.Params> {

    class Params(val url: String)

    override fun execute(params: Params) =deeplinkDataSource.getNote(params.url)

}
