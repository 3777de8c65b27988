/*
 * Reads a form id as a Long from a link via DeeplinkDataSource.getForm, with no further checks.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class GetFormUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<Long, GetFormUseCase.Params> {

    class Params(val url: String)

    override fun execute(params: Params) =deeplinkDataSource.getForm(params.url)

}
