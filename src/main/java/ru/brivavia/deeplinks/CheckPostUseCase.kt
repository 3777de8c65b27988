/*
 * Delegates straight to DeeplinkDataSource.isPostUrl to say whether a URL is a post link.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class CheckPostUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
    UseCase<Boolean, CheckPostUseCase.Params> {
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isPostUrl(arg.url)
    class Params(val url: String)
}
