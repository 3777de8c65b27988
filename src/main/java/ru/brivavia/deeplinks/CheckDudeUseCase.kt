/*
 * Delegates straight to DeeplinkDataSource.isDudeUrl to say whether a URL is a dude link.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class CheckDudeUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
        UseCase<Boolean, CheckDudeUseCase.Params> {
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isDudeUrl(arg.url)
    class Params(val url: String)
}
