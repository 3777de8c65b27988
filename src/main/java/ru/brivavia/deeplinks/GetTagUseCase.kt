/*
 * Reads a tag label as a String via DeeplinkDataSource.getTag, which the presenter hands to
 * goToTag.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class GetTagUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<String, GetTagUseCase.Params> {

    class Params(val url: String)

    override fun execute(params: Params) =deeplinkDataSource.getTag(params.url)

}
