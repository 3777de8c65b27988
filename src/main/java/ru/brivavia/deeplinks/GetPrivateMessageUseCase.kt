/*
 * Reads a chat id as a Long via DeeplinkDataSource.getPrivateMessage; the presenter treats -1 as
 * no chat and navigates nowhere.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class GetPrivateMessageUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<Long, GetPrivateMessageUseCase.Params> {

    class Params(val url: String)

    override fun execute(params: Params) =deeplinkDataSource.getPrivateMessage(params.url)

}
