/*
 * Extracts the file link string via DeeplinkDataSource.getFile; the presenter uses it as the alias
 * lookup key.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class GetFileUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<String, GetFileUseCase.Params> {

    class Params(val url: String)

    override fun execute(params: Params) =deeplinkDataSource.getFile(params.url)

}
