/*
 * Delegates straight to DeeplinkDataSource.isFormUrl to say whether a URL is a form link.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class CheckFormUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
        UseCase<Boolean, CheckFormUseCase.Params> {
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isFormUrl(arg.url)
    class Params(val url: String)
}
