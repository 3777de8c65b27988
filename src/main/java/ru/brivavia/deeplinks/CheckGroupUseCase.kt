/*
 * Delegates straight to DeeplinkDataSource.isGroupUrl to say whether a URL is a group link.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class CheckGroupUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
        UseCase<Boolean, CheckGroupUseCase.Params> {
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isGroupUrl(arg.url)
    class Params(val url: String)
}
