/*
 * Use case that loads an App for the alias in Params.appId, passing the string unchanged to
 * AppDataSource.getAppByAlias.
 */
package ru.brivavia.app

import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.app.App

class GetAppByAliasUseCase constructor(
    private val networkGateway: AppDataSource
) : SingleUseCase<App, GetAppByAliasUseCase.Params>() {

    override fun execute(params: Params) = networkGateway.getAppByAlias(params.appId)

    class Params(val appId: String)
}
