/*
 * Reads the saved group query string via DeeplinkDataSource.getGroup; an encoding error propagates
 * to the presenter's catch.
 */
package ru.brivavia.deeplinks

import java.io.UnsupportedEncodingException
import ru.brivavia.base.UseCase

class GetGroupUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<String, GetGroupUseCase.Params> {

    class Params(val url: String)

    @Throws(UnsupportedEncodingException::class)
    override fun execute(params: Params) =deeplinkDataSource.getGroup(params.url)

}
