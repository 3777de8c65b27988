/*
 * Delegates straight to DeeplinkDataSource.isPrivateMessageUrl to say whether a URL is a private
 * message link, adding no logic.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class CheckPrivateMessageUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
        UseCase<Boolean, CheckPrivateMessageUseCase.Params> {
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isPrivateMessageUrl(arg.url)
    class Params(val url: String)
}
