/*
 * Delegates straight to DeeplinkDataSource.isNoteUrl to say whether a URL is a note link.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class CheckNoteUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
        UseCase<Boolean, CheckNoteUseCase.Params> {
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isNoteUrl(arg.url)
    class Params(val url: String)
}
