/*
 * Delegates straight to DeeplinkDataSource.isFilesUrl to say whether a URL is a files link.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class CheckFilesUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
    UseCase<Boolean, CheckFilesUseCase.Params> {
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isFilesUrl(arg.url)
    class Params(val url: String)
}
