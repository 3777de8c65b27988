/*
 * Reads the saved user query from a link through DeeplinkDataSource.getDude; an
 * UnsupportedEncodingException reaches the presenter's catch.
 */
package ru.brivavia.deeplinks

import java.io.UnsupportedEncodingException
import ru.brivavia.base.UseCase

class GetDudeUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<String, GetDudeUseCase.Params> {

    class Params(val url: String)

    @Throws(UnsupportedEncodingException::class)
    override fun execute(params: Params) = deeplinkDataSource.getDude(params.url)

}
