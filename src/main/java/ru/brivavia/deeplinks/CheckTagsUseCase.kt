package ru.brivavia.deeplinks

import ru.brivavia.base.UseCase

/**
 * Проверить является ли ссылка ссылкой на тэг
 */
class CheckTagsUseCase(private val deeplinkDataSource: DeeplinkDataSource) :
    UseCase<Boolean, CheckTagsUseCase.Params> {
    /**
     * Returns the data source's answer unchanged; the URL is not normalised here.
     */
    override fun execute(arg: Params): Boolean = deeplinkDataSource.isTagsUrl(arg.url)
    class Params(val url: String)
}
