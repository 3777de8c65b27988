/*
 * Reads a post id as a Long via DeeplinkDataSource.getPost, which is passed straight to
 * goToPublication.
 */
package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

class GetPostUseCase(private val deeplinkDataSource: DeeplinkDataSource) : UseCase<Long, GetPostUseCase.Params> {

    class Params(val url: String)

    override fun execute(params: Params) =deeplinkDataSource.getPost(params.url)

}
